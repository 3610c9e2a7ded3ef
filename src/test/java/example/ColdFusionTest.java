/*
 * Checks that host tag, filter and service classes produce transactions under the agent, that the
 * instrumentation charges time to lines, and that the line-number pointcut can weave a plain
 * class. Most tests inspect the text Work.capture returns for a lambda; the weaving test instead
 * rewrites Page through PointCutClassAdapter, loads the result in a fresh class loader and reads
 * the per-line times back.
 */
package example;

import coldfusion.filter.ExceptionFilter;
import coldfusion.server.CFService;
import coldfusion.tagext.net.FtpTag;
import coldfusion.tagext.net.HttpTag;
import coldfusion.tagext.net.MailTag;
import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionLineNumberPerformancePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.transformer.PointCutClassAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassWriter;
import com.valbevan.fusionreactor.plugin.coldfusion.ServletComponent;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ColdFusionTest
{
	@Test
	public void httpTagIsACfhttpTransaction() throws Exception
	{
		String out = Work.capture(() -> new HttpTag("http://host/a?x=1", "post").doEndTag());
		assertTrue(out, out.contains("flavor=CFHTTP tracked=false duration="));
		// The query string is split out of the URL, and the method "post" is reported upper-cased
		// as POST.
		assertTrue(out, out.contains("{description=http://host/a?x=1, QueryString=x=1, method=POST}"));
	}

	@Test
	public void ftpAndMailTagsAreTransactions() throws Exception
	{
		String out = Work.capture(() -> new FtpTag().doEndTag() + new MailTag().doEndTag());
		assertTrue(out, out.contains("flavor=FtpTag"));
		assertTrue(out, out.contains("flavor=MailTag"));
	}

	@Test
	public void exceptionFilterTrapsTheThrowableOnTheMasterTransaction() throws Exception
	{
		String out = Work.capture(() -> Work.run(() -> Work.run(() -> {
			new ExceptionFilter().handleException(null, null, new IllegalStateException("boom"));
			return null;
		})));
		// Two lines are expected, one per nested Work.run: the first without a trapped entry, the
		// second ending with the thrown exception.
		String[] lines = out.trim().split("\n");
		assertFalse(out, lines[0].contains("trapped"));
		assertTrue(out, lines[1].endsWith("trapped=java.lang.IllegalStateException: boom"));
		// without a transaction the filter runs on
		new ExceptionFilter().handleException(null, null, new IllegalStateException());
	}

	@Test
	public void monitoringServiceSetupCreatesTheServletComponent()
	{
		// ServletComponent's constructor registers itself with the agent under "servletcomponent",
		// the key the assertion looks up.
		new CFService().setupMonitoringService();
		assertTrue(Agent.getInstance().get("servletcomponent") instanceof ServletComponent);
	}

	@Test
	public void instrumentationChargesTimeToTheLineBeingRun()
	{
		Instrumentation instrumentation = new Instrumentation();
		// This call comes before initializeThreadTracker and must leave no entry, which the size
		// check of 2 confirms.
		instrumentation.setCurrentLineNo(1, "ignored.cfm", 0);
		instrumentation.initializeThreadTracker();
		instrumentation.setCurrentLineNo(1, "index.cfm", 100);
		instrumentation.setCurrentLineNo(2, "index.cfm", 130);
		instrumentation.setCurrentLineNo(1, "index.cfm", 150);
		Map<String, Long> times = instrumentation.finishThreadTracker(200);
		assertEquals(Long.valueOf(80), times.get("index.cfm:1"));
		assertEquals(Long.valueOf(20), times.get("index.cfm:2"));
		assertEquals(2, times.size());
	}

	public static class Page
	{
		public String GetCurrentTemplatePath()
		{
			return "index.cfm";
		}

		public int runPage()
		{
			int total = 1;
			total += 2;
			return total;
		}
	}

	@Test
	public void linePointCutReportsEachLineOfAPage() throws Exception
	{
		ClassReader reader = new ClassReader(Page.class.getName());
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		// COMPUTE_FRAMES with EXPAND_FRAMES lets the adapter insert code without having to keep
		// the original stack map frames valid.
		reader.accept(new PointCutClassAdapter(null, null, reader, writer, null, "cfindex2ecfm1",
				new IPointCut[] { new ColdFusionLineNumberPerformancePointCut() }, true), ClassReader.EXPAND_FRAMES);
		byte[] woven = writer.toByteArray();
		// A child loader defining the woven bytes under Page's name gives a second Page class
		// beside the one already loaded, which the test then calls by reflection.
		Class<?> page = new ClassLoader(getClass().getClassLoader())
		{
			Class<?> define()
			{
				return defineClass(Page.class.getName(), woven, 0, woven.length);
			}
		}.define();
		Instrumentation instrumentation = (Instrumentation) Agent.getInstance().get("coldfusion");
		instrumentation.initializeThreadTracker();
		assertEquals(3, page.getMethod("runPage").invoke(page.newInstance()));
		Map<String, Long> times = instrumentation.finishThreadTracker(System.nanoTime());
		// Three entries are expected, matching the three lines of runPage's body.
		assertEquals(times.toString(), 3, times.size());
	}
}
