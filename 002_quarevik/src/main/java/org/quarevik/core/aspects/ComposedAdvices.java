/*
 * Turns the advice lists assembled by AdviceComposers into runnable AroundAdvice once the
 * parameter values are known. Each ComposedN holds an entry list and has a with method that takes
 * exactly N typed values. Every with call forwards those values to bindEntries, which binds each
 * parameterized entry to its value and wraps the result in a MultiAround. The entry list is never
 * modified here, so one composed instance can be bound many times with different values, and each
 * call yields an independent advice.
 */
package org.quarevik.core.aspects;

import java.util.List;

/**
 * Composed advice types that are ready to bind parameters.
 * 
 * <p>
 * These are returned by the Composer.build() methods and provide a with() method to bind parameters
 * and create the actual AroundAdvice.</p>
 */
public final class ComposedAdvices {

	private ComposedAdvices() {
	}

	/** Internal helper to bind entries and create MultiAround. */
	private static AroundAdvice bindEntries(List<AdviceComposers.AdviceEntry> entries,
			Object... params) {
		// The output array keeps one slot per entry, plain and parameterized alike, so list order
		// becomes nesting order in MultiAround, with the first entry outermost. For example,
		// entries [A(-1), B(0), C(-1), D(1)] with with(x, y) give [A, B.bind(x), C, D.bind(y)].
		var bound = new AroundAdvice[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			var entry = entries.get(i);
			// A negative index marks an advice added through then(AroundAdvice), which is used
			// unchanged.
			if (entry.paramIndex() >= 0) {
				// The cast is unchecked; the composer's type parameters tie the advice at index k
				// to the k+1th argument of with, so the value type is matched at compile time.
				@SuppressWarnings("unchecked")
				var pa = (ParameterizedAdvice<Object>) entry.advice();
				// An entry with index k reads params[k]; the indices run from 0 to N-1 in the
				// order the parameterized advices were added, matching the N arguments of with.
				bound[i] = pa.bind(params[entry.paramIndex()]);
			} else {
				bound[i] = entry.advice();
			}
		}
		return new MultiAround(bound);
	}

	// --- Composed1: One parameter ---
	public static final class Composed1<P1> {
		/**
		 * This is the immutable copy taken by the composer's build, and every with call on this
		 * instance shares it.
		 */
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed1(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1) {
			return bindEntries(entries, p1);
		}
	}

	// --- Composed2: Two parameters ---
	public static final class Composed2<P1, P2> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed2(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2) {
			return bindEntries(entries, p1, p2);
		}
	}

	// --- Composed3: Three parameters ---
	public static final class Composed3<P1, P2, P3> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed3(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3) {
			return bindEntries(entries, p1, p2, p3);
		}
	}

	// --- Composed4: Four parameters ---
	public static final class Composed4<P1, P2, P3, P4> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed4(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4) {
			return bindEntries(entries, p1, p2, p3, p4);
		}
	}

	// --- Composed5: Five parameters ---
	public static final class Composed5<P1, P2, P3, P4, P5> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed5(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5) {
			return bindEntries(entries, p1, p2, p3, p4, p5);
		}
	}

	// --- Composed6: Six parameters ---
	public static final class Composed6<P1, P2, P3, P4, P5, P6> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed6(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6) {
			return bindEntries(entries, p1, p2, p3, p4, p5, p6);
		}
	}

	// --- Composed7: Seven parameters ---
	public static final class Composed7<P1, P2, P3, P4, P5, P6, P7> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed7(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7) {
			return bindEntries(entries, p1, p2, p3, p4, p5, p6, p7);
		}
	}

	// --- Composed8: Eight parameters ---
	public static final class Composed8<P1, P2, P3, P4, P5, P6, P7, P8> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed8(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8) {
			return bindEntries(entries, p1, p2, p3, p4, p5, p6, p7, p8);
		}
	}

	// --- Composed9: Nine parameters ---
	public static final class Composed9<P1, P2, P3, P4, P5, P6, P7, P8, P9> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed9(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8, P9 p9) {
			return bindEntries(entries, p1, p2, p3, p4, p5, p6, p7, p8, p9);
		}
	}

	// --- Composed10: Ten parameters (maximum) ---
	public static final class Composed10<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10> {
		private final List<AdviceComposers.AdviceEntry> entries;

		Composed10(List<AdviceComposers.AdviceEntry> entries) {
			this.entries = entries;
		}

		public AroundAdvice with(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8, P9 p9,
				P10 p10) {
			// The tenth value binds to index 9, the highest index the composers assign.
			return bindEntries(entries, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
		}
	}
}
