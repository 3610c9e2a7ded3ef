/*
 * Builds a tree of metric keys by joining path segments onto FR_ROOT, so the apm, uem, class, jit
 * and guard keys all begin with /com/valbevan/fusionreactor/. The transaction keys are the
 * exception and hang off their own root, TRANSACTION_PREFIX. Every key except UEM_SYNC is a
 * compile-time constant string, so changing one segment changes every key derived from it.
 * UEM_SYNC is a single Object instance shared by every user of the interface.
 */
package com.valbevan.fusionreactor.capi.metro;

/**
 * Metric key constants.
 */
public interface IMetroConstants {

  /**
   * The default number of data points to store.
   */
  int DEFAULT_DATA_POINTS = 60;

  /**
   * Ends with a slash, so each child adds its segment without a leading one: FR_ROOT + "apm/"
   * gives /com/valbevan/fusionreactor/apm/.
   */
  String FR_ROOT = "/com/valbevan/fusionreactor/"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /apm package
   */
  String APM_ROOT = FR_ROOT + "apm/"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /uem package
   */
  String UEM_ROOT = FR_ROOT + "uem/"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /apm/memory package
   */
  String MEM_ROOT = APM_ROOT + "memory/"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /apm/memory/heap package
   */
  String MEM_HEAP = MEM_ROOT + "heap/"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /apm/memory/nonheap package
   */
  String MEM_NONHEAP = MEM_ROOT + "nonheap/"; //$NON-NLS-1$

  /**
   * The maximum heap memory
   */
  String MEM_HEAP_MAX = MEM_HEAP + "max"; //$NON-NLS-1$

  /**
   * The allocated heap memory
   */
  String MEM_HEAP_ALLOCATED = MEM_HEAP + "allocated"; //$NON-NLS-1$

  /**
   * The used heap memory
   */
  String MEM_HEAP_USED = MEM_HEAP + "used"; //$NON-NLS-1$

  /**
   * The maximum non-heap memory
   */
  String MEM_NONHEAP_MAX = MEM_NONHEAP + "max"; //$NON-NLS-1$

  /**
   * The allocated non-heap memory
   */
  String MEM_NONHEAP_ALLOCATED = MEM_NONHEAP + "allocated"; //$NON-NLS-1$

  /**
   * The used non-heap memory
   */
  String MEM_NONHEAP_USED = MEM_NONHEAP + "used"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /apm/memory/pool package
   */
  String MEM_POOL_ROOT = MEM_ROOT + "pool/"; //$NON-NLS-1$

  /**
   * The key prefix for all GC collections
   */
  String GC__PREFIX = MEM_ROOT + "gc/"; //$NON-NLS-1$

  /**
   * The suffix for GC activity
   */
  String GC_ACTIVITY_SUFFIX = "/activity"; //$NON-NLS-1$

  /**
   * The suffix for GC time
   */
  String GC_TIME_SUFFIX = "/time"; //$NON-NLS-1$

  /**
   * The root key for all metrics in the /apm/cpu package
   */
  String CPU_ROOT = APM_ROOT + "cpu/"; //$NON-NLS-1$

  /**
   * The total cpu time
   */
  String CPU_TOTAL = CPU_ROOT + "all/" + "total"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The instance cpu time
   */
  String CPU_INSTANCE = CPU_ROOT + "all/" + "instance"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The total number of threads currently in the JVM
   */
  String THREAD_COUNT = CPU_ROOT + "thread/" + "activity"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The key prefix for thread state metrics
   */
  String THREAD_STATE_PREFIX = CPU_ROOT + "thread/" + "status/"; //$NON-NLS-1$ //$NON-NLS-2$

  /*
   * The key for all the transaction summary metrics
   */
  String TRANSACTION_PREFIX = "/transit/txntracker/"; //$NON-NLS-1$

  /**
   * A flavour becomes the path segment right after TRANSACTION_PREFIX, giving
   * /transit/txntracker/WebRequest.
   */
  String FUSION_REQUEST_FLAVOUR = "WebRequest"; //$NON-NLS-1$

  /**
   * The JDBC flavour works the same way and gives /transit/txntracker/JDBCRequest.
   */
  String JDBC_REQUEST_FLAVOUR = "JDBCRequest"; //$NON-NLS-1$

  String WEB_TRANSACTION_PREFIX = TRANSACTION_PREFIX + FUSION_REQUEST_FLAVOUR;

  String JDBC_TRANSACTION_PREFIX = TRANSACTION_PREFIX + JDBC_REQUEST_FLAVOUR;

  /**
   * Resolves to /transit/txntracker/WebRequest/active/activity; the snapshot keys below use
   * history in place of active.
   */
  String WEB_ACTIVITY = WEB_TRANSACTION_PREFIX + "/active/activity";

  String WEB_ACTIVITY_SNAPSHOT = WEB_TRANSACTION_PREFIX + "/history/activity";

  String WEB_ACTIVITY_AVETIME = WEB_TRANSACTION_PREFIX + "/active/time";

  String WEB_ACTIVITY_AVETIME_SNAPSHOT = WEB_TRANSACTION_PREFIX + "/history/time";

  /**
   * The JDBC keys repeat the web pattern under the JDBCRequest prefix, for example
   * /transit/txntracker/JDBCRequest/history/time.
   */
  String JDBC_ACTIVITY = JDBC_TRANSACTION_PREFIX + "/active/activity";

  String JDBC_ACTIVITY_SNAPSHOT = JDBC_TRANSACTION_PREFIX + "/history/activity";

  String JDBC_ACTIVITY_AVETIME = JDBC_TRANSACTION_PREFIX + "/active/time";

  String JDBC_ACTIVITY_AVETIME_SNAPSHOT = JDBC_TRANSACTION_PREFIX + "/history/time";

  /**
   * Any Object can serve as a monitor for synchronized blocks, and this one is shared by every
   * class that reads the constant.
   */
  Object UEM_SYNC = new Object(); // Synchronous key
  /**
   * UEM_ID_ROOT has no trailing slash, so its children add their own: UEM_NET_ID is
   * /com/valbevan/fusionreactor/uem/all/net.
   */
  String UEM_ID_ROOT = UEM_ROOT + "all"; //$NON-NLS-1$

  String UEM_NET_ID = UEM_ID_ROOT + "/net"; //$NON-NLS-1$

  String UEM_WEB_ID = UEM_ID_ROOT + "/web"; //$NON-NLS-1$

  String UEM_DB_ID = UEM_ID_ROOT + "/db"; //$NON-NLS-1$

  String UEM_RQ_ID = UEM_ID_ROOT + "/wr"; //$NON-NLS-1$

  /**
   * The MX_ keys hang directly off FR_ROOT, outside the apm and uem branches, for example
   * /com/valbevan/fusionreactor/class/loaded.
   */
  String MX_JIT = FR_ROOT + "jit/time";

  String MX_CLASS_LOADED = FR_ROOT + "class/loaded";

  String MX_CLASS_UNLOADED = FR_ROOT + "class/unloaded";

  String MX_CLASSES = FR_ROOT + "classes";

  String HISTORY_SUFFIX = "/history";

  String ACTIVE_SUFFIX = "/active";

  String ACTIVITY_SUFFIX = "/activity";

  /**
   * These generic suffixes match the tails of the keys above; HISTORY_ACTIVITY_SUFFIX is
   * /history/activity, the ending of WEB_ACTIVITY_SNAPSHOT.
   */
  String HISTORY_ACTIVITY_SUFFIX = HISTORY_SUFFIX + ACTIVITY_SUFFIX;

  String TIME_SUFFIX = "/time";

  String HISTORY_TIME_SUFFIX = HISTORY_SUFFIX + TIME_SUFFIX;

  /**
   * Gives /com/valbevan/fusionreactor/apm/Guard/Counter with no trailing slash; the guard
   * suffixes below supply the slash.
   */
  String FR_GUARD_PREFIX = APM_ROOT + "Guard" + "/" + "Counter"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  String FR_GUARD_REQUEST_QUANTITY_SUFFIX = "/" + "RequestQuantityProtection"; //$NON-NLS-1$ //$NON-NLS-2$

  String FR_GUARD_MEMORY_SUFFIX = "/" + "MemoryProtection"; //$NON-NLS-1$ //$NON-NLS-2$

  String FR_GUARD_TIMEOUT_SUFFIX = "/" + "RequestTimeoutProtection"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Resolves to /com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection.
   */
  String FR_GUARD_REQUEST_QTY = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX;

  String FR_GUARD_MEMORY = FR_GUARD_PREFIX + FR_GUARD_MEMORY_SUFFIX;

  String FR_GUARD_TIMEOUT = FR_GUARD_PREFIX + FR_GUARD_TIMEOUT_SUFFIX;

  /**
   * These suffixes have no leading slash, so they join straight onto the request-quantity key.
   */
  String FR_GUARD_REJECTION_SUFFIX = "Rejection"; //$NON-NLS-1$

  String FR_GUARD_QUEUETIMEOUT_SUFFIX = "QueueTimeout"; //$NON-NLS-1$

  /**
   * Resolves to .../Guard/Counter/RequestQuantityProtectionRejection, with no separator before
   * Rejection.
   */
  String FR_GUARD_REJECTION = FR_GUARD_REQUEST_QTY + FR_GUARD_REJECTION_SUFFIX;

  String FR_GUARD_QUEUETIMEOUT = FR_GUARD_REQUEST_QTY + FR_GUARD_QUEUETIMEOUT_SUFFIX;
}
