/*
 * Declares the contract for a logging service built on java.util.logging levels. Callers write
 * messages through overloads that optionally carry a logger id, a Level and a Throwable. Beyond
 * writing, the service controls levels per id, sets up and shuts down logging, and manages log
 * files: rotating the path, truncating, reading tails and deleting. It also formats values for log
 * output. The string constants are logger type names, and LOG_VERSION is a version tag kept next
 * to them.
 */
package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

/**
 * <p>
 * Logging service.
 * </p>
 * 
 */
public interface IFusionLoggerService 
{
    /**
     * Log file version
     */
    String LOG_VERSION = "4"; //$NON-NLS-1$
    
    /**
     * Logger types
     */
    String LOG_REQUEST = "request"; //$NON-NLS-1$
    String LOG_REACTOR = "reactor"; //$NON-NLS-1$
    String LOG_JDBC = "jdbc"; //$NON-NLS-1$
    String LOG_RESOURCE = "resource"; //$NON-NLS-1$
    String LOG_CRASHPROTECTION = "crashprotection"; //$NON-NLS-1$
    String LOG_CPUTHREAD = "cputhread"; //$NON-NLS-1$
    String LOG_MEMORYSUMMARY = "memorysummary"; //$NON-NLS-1$
    /**
     * Unlike most names here this one ends in a hyphen, as does LOG_GARBAGE_COLLECTION.
     */
    String LOG_MEMORY = "memory-"; //$NON-NLS-1$
    String LOG_OSGI = "osgi"; //$NON-NLS-1$
    String LOG_NOTIFICATION = "notification"; //$NON-NLS-1$
    String LOG_STACKTRACE = "stacktrace"; //$NON-NLS-1$
    String LOG_THREAD_STATE = "thread-state"; //$NON-NLS-1$
    String LOG_GARBAGE_COLLECTION = "gc-"; //$NON-NLS-1$
    String LOG_INSTANCE_MANAGER = "instance-manager"; //$NON-NLS-1$
    String LOG_TRANSACTION = "transaction"; //$NON-NLS-1$
    String LOG_CLASSES = "classes"; //$NON-NLS-1$
    
    /**
     * The nine log overloads differ only in which of id, level, message and throwable are
     * supplied; what fills an omitted one is left to the implementation.
     */
    void log( String id, Level level, String message, Throwable throwable );
    void log( Level level, String message, Throwable throwable );
    void log( String id, Level level, String message );
    void log( Level level, String message  );
    void log( String message  );
    void log( String id, String message  );
    void log( String message, Throwable throwable );
    void log( Throwable throwable  );
    void log( Level level, Throwable throwable );
    
    /**
     * Level control is keyed by the same id strings that the id-taking log overloads accept.
     */
    void setLevel( String id, Level level );
    boolean isLoggable( String id, Level level );
    
    Object getSystemMutex();
    
    /**
     * The flag chooses whether writes to the log file happen synchronously.
     */
    void initLogging( boolean synchronousToFile );
    boolean useNewLoggers();
    
    void rotateLogPath();
    void truncateLogFile( String id );
    void shutdown();
    
    /**
     * Nothing is returned; the tail is delivered by filling the StringBuffer the caller passes in.
     */
    void getLogTail( String id, StringBuffer logtail, boolean asIs  );
    boolean endsNumeric( File loglist );
    void logFromSource( String format, String fileName, String function, String msg );
    File getLogfile( String editFile );
    boolean deleteLog( String name );
    String toLogQuotedString( String description );
	/**
	 * Because the three toLogString overloads take String, Integer and Long, a bare null literal
	 * argument will not compile as ambiguous; a typed variable must be used.
	 */
	String toLogString( String currentLevel );
	String toLogString( Integer i );
	String toLogString( Long writtenThresholdMb );
}
