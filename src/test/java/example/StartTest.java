/*
 * Starts a second JVM with the agent jar and the test properties and checks the transactions
 * example.Main prints. The second test checks the registration premain makes in this JVM, so it
 * needs this JVM started with the agent as well.
 */
package example;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void readmeStartCommandPrintsTheExampleTransactions() throws Exception
	{
		// The child's classpath is the compiled tests plus the list stored in
		// target/test-classpath.txt.
		String classpath = "target/test-classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/test-classpath.txt"))).trim();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:target/txn-agent.jar=../src/test/resources/agent.properties", "-cp",
				classpath, "example.Main").redirectErrorStream(true).start();
		// The \A delimiter makes next() return the whole output, read to its end before waitFor,
		// so a full pipe cannot stall the child.
		String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
		assertEquals(out, 0, process.waitFor());
		assertTrue(out, out.contains("TRANSACTION flavor=MyFlavor"));
		assertTrue(out, out.contains("TRANSACTION flavor=CFHTTP"));
		assertTrue(out, out.contains("TRANSACTION flavor=HTTPClient"));
	}

	@Test
	public void premainRegistersTheColdFusionInstrumentation()
	{
		assertTrue(Agent.getInstance().get("coldfusion") instanceof Instrumentation);
	}
}
