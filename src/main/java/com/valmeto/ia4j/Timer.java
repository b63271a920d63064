/*
 * Runs per-call watchdog tasks on one daemon java.util.Timer. start records a Task under a key
 * built from the calling thread's id and stack depth, and schedules it after the timeout,
 * repeating when schedule is positive. done, called from the same thread at the same depth,
 * removes every task under that key and cancels it. A task that fires before done hands a job to
 * the engine, which logs the unfinished method and performs the configured action. The singleton
 * is created lazily and may also log GC statistics at a fixed interval.
 */
package com.valmeto.ia4j;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Timer {

	/**
	 * Read once when the class initializes, so a later reassignment of Config.instance is not seen
	 * here.
	 */
	static Config config = Config.instance;

	static Ia4jRuntime engine;
	static Map<String, List<Task>> map = new ConcurrentHashMap<String, List<Task>>();
	static volatile Timer instance;

	/**
	 * A single daemon timer thread runs every task. Task.run only hands work to engine.runJob,
	 * which keeps this thread free.
	 */
	java.util.Timer timer = new java.util.Timer("ia4j-timer",true);
	Timer(){
		if (config.verboseGCInterval > 0) {
			TimerTask gclogger = new TimerTask() {
				@Override
				public void run() {
					engine.logTracing(engine.getLocationId("IA4J"), engine.EVENT_TIMER, engine.ACTION_VALUES, "GC", Ia4jRuntime.PrintGCStat.getGcInformation());
				}
			};
			// Runs every interval, converted to ms; an interval of 30 gives 30000 ms.
			timer.schedule(gclogger,config.verboseGCInterval * 1000L,config.verboseGCInterval * 1000L);

		}
		if (config.alertGCInterval > 0) {
		}
	}

	public static void init() {
		// instance is set last and is volatile, and the check is made again under the lock, so a
		// second caller never finds engine set and instance still null, nor makes a second Timer.
		if (instance == null) {
			synchronized(Timer.class) {
				if (instance == null) {
					engine = Ia4jRuntime.getInstance();
					instance = new Timer();
				}
			}
		}
	}
	
	public static void deinit() {
	}

	public static void start(int location, String objectId, long timeout, long schedule, Config.InstrumentationAction action) {
		init();
		instance.startImpl(location,objectId,timeout,schedule,action);
	}

	public void startImpl(int location, String objectId, long timeout, long schedule, Config.InstrumentationAction action) {
		try {
			String taskId = getId();
			Task task = new Task(taskId,location,objectId,timeout,action);
			// The key contains the calling thread's id, so only that thread adds to or removes
			// this list. Nested starts at the same depth append to one list.
			List<Task> tasks = map.get(taskId);
			if (tasks == null) {
				tasks = new LinkedList<Task>();
			}
			tasks.add(task);
			map.put(taskId,tasks);
			if (config.timerDebugMode) {
				engine.logTracing(location, engine.EVENT_TIMER, engine.ACTION_START_TIMER, objectId, task.toString());
			}
			if (schedule > 0) {
				// Both times are in milliseconds. A negative timeout makes schedule throw
				// IllegalArgumentException, which the catch below logs.
				timer.schedule(task,timeout,schedule);
			} else {
				timer.schedule(task,timeout);
			}
		} catch (Throwable t) {
			engine.log4ia4j("X", "Exception while initializing timer",t);
		}
	}

	private static String getId() {
		// Thread 42 with 17 frames gives "42:17". start and done each pass through one static and
		// one instance method, so calls from the same frame produce the same key.
		return Thread.currentThread().getId() + ":" + Thread.currentThread().getStackTrace().length;
	}
	

	public static void done() {
		init();
		instance.doneImpl();
	}

	public void doneImpl() {
		try {
			String id = getId();
			// Removing the whole list cancels every task started under this key, including nested
			// ones at the same depth.
			List<Task> tasks = map.remove(id);
			if (tasks == null) {
				if (engine.isTraceEnabled()) {
					// A missing key is reported only when tracing is enabled.
					engine.log4ia4j("E", engine.MSG_TIMER_ID_NOT_FOUND, "id=" + id + ",tasks="+map.toString(), null);
				}
			} else {
				for (Task task : tasks) {
					task.cancel();
					task.endTime = System.currentTimeMillis();
					// Marked done so that a job already handed to the engine logs the method as
					// finished and skips its action.
					task.done.set(true);
					if (config.timerDebugMode) {
						engine.logTracing(task.location, engine.EVENT_TIMER, engine.ACTION_STOP_TIMER, task.objectId, task.toString());
					}	
				}
			}
		} catch (Throwable t) {
			engine.log4ia4j("X", "Exception while closing timer",t);
		}
	}

	static class Task extends TimerTask {

		final int location;
		final String objectId; // object id
		final String id; // thread id + stack length
		final long taskId;
		final String threadName;
		final long threadId;
		final Config.InstrumentationAction action;
		final long timeout;
		final long startTime;
		long endTime;
		AtomicBoolean done = new AtomicBoolean(false);
		/**
		 * Shared by all tasks. It is reset to 0 at Long.MAX_VALUE, so the next id is 1 instead of
		 * overflowing to a negative value.
		 */
		static AtomicLong lastTaskId = new AtomicLong(0);

		Task(String id, int location, String objectId, long timeout, Config.InstrumentationAction action) {
			this.id = id;
			this.objectId = objectId;
			this.timeout = timeout;
			this.location = location;
			this.action = action;
			this.threadName = Thread.currentThread().getName();
			this.threadId = Thread.currentThread().getId();
			this.done.set(false);
			this.startTime = System.currentTimeMillis();
			if (lastTaskId.get() == Long.MAX_VALUE) {
				lastTaskId.set(0);
			}
			this.taskId = lastTaskId.incrementAndGet();
		}

		@Override
		public void run() {
			if (config.superDebugMode) {
				engine.log4ia4j("D", "XX timer task " + this);
			}
			Runnable task = new Runnable() {
				public void run() {
					// done is read when the engine runs the job, not when the timer fires. A done
					// call in between suppresses the action.
					if (!done.get()) {
						engine.logTracing(location, engine.EVENT_TIMER, engine.ACTION_RUN_TIMER, objectId, engine.MSG_TIMER_UNFINISHED_METHOD,this.toString());
						performAction();
					} else {
						engine.logTracing(location, engine.EVENT_TIMER, engine.ACTION_RUN_TIMER, objectId, engine.MSG_TIMER_FINISHED_METHOD,this.toString());
						
					}
				}
			};
			engine.runJob(task);
		}
		
		private void performAction() {
			if (action != null) {
                switch (action.type) {
                case STACK:
                	// Finds the thread that called start by its id. If that thread has ended,
                	// nothing is logged.
                	for (Map.Entry<Thread,StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                		if (entry.getKey().getId() == threadId) {
                			List<StackTraceElement> stackList = Arrays.asList(entry.getValue());
                			engine.logTracing(location, engine.EVENT_TIMER, engine.ACTION_STACK, objectId, entry.getKey().getName() + Ia4jRuntime.getPrintableStackTrace(stackList));
                		}
                	}
                    break;
                case THREADS:
                    engine.dumpThreads(location,engine.EVENT_TIMER, objectId);
                    break;
                case HEAP:
                    engine.dumpHeap(location, engine.EVENT_TIMER, objectId);
                    break;
                case CMD:
                	engine.executeCommand(location, engine.EVENT_TIMER, objectId, action.text);
                	break;
                default:
                    break;
                }
            }
		}
		
		@Override
		public boolean cancel() {
			// done is set before the timer cancel, so a job already queued sees it.
			this.done.set(true); // set to done first
			this.endTime = System.currentTimeMillis();
			return super.cancel();
		}
		
		@Override
		public String toString() {
			return taskId + "={TN=" + threadName + ",A={"+action+"},S="+startTime+",E="+endTime+"}";
		}
	}
}
