package sampleapp;

/**
 * The small application the tests run under the agent: args are the rounds to run and the
 * milliseconds each round sleeps, so props can be changed or the agent attached meanwhile.
 */
public class SampleApp {

	String name;
	int count;

	SampleApp(String name, int count) {
		this.name = name;
		this.count = count;
	}

	static String greet(String who, int times) {
		return "hello " + who + " x" + times;
	}

	int add(SampleApp other) {
		int sum = count;
		sum += other.count;
		return sum;
	}

	static void fail(String why) {
		throw new IllegalStateException(why);
	}

	static void pause(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	// The loop's local comes before this and the parameters in the LocalVariableTable.
	double scale(double factor, int times) {
		double result = count;
		for (int i = 0; i < times; i++) {
			result *= factor;
		}
		return result;
	}

	/** A nested class, loaded in the first round, so it is already loaded when an agent attaches. */
	static class Item {
		double price;

		Item(double price) {
			this.price = price;
		}

		double priceOf(int qty) {
			return price * qty;
		}

		// A null field with another after it, for a JSON dump of a SampleApp to walk past.
		String note;
		double discount = 0.25;
	}

	public static void main(String[] args) throws Exception {
		int rounds = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		long millis = args.length > 1 ? Long.parseLong(args[1]) : 100;
		for (int i = 0; i < rounds; i++) {
			System.out.println(new Item(0.5).priceOf(i) + " " + new SampleApp("c", 2).scale(1.5, 2));
			System.out.println(greet("world", i));
			System.out.println(new SampleApp("a", i).add(new SampleApp("b", 2)));
			try {
				fail("round " + i);
			} catch (IllegalStateException e) {
				System.out.println("caught " + e.getMessage());
			}
			pause(millis);
		}
		if (args.length > 2) {
			System.out.println("loader collected " + loaderCollected());
		}
		System.out.println("done");
	}

	/** Loads this class anew in a class loader of its own, as a redeployed application does, and lets go of it. */
	static java.lang.ref.WeakReference<ClassLoader> greetInOwnLoader() throws Exception {
		try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] { SampleApp.class.getProtectionDomain().getCodeSource().getLocation() }, null)) {
			java.lang.reflect.Method greet = loader.loadClass(SampleApp.class.getName()).getDeclaredMethod("greet", String.class, int.class);
			greet.setAccessible(true);
			greet.invoke(null, "again", 1);
			return new java.lang.ref.WeakReference<ClassLoader>(loader);
		}
	}

	static boolean loaderCollected() throws Exception {
		java.lang.ref.WeakReference<ClassLoader> ref = greetInOwnLoader();
		for (int i = 0; i < 20 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		return ref.get() == null;
	}

	Item item = new Item(1);
}
