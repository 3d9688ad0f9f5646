package org.quarevik.core.aspects;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating advice composers with type-safe parameter binding.
 * 
 * <p>
 * This is the entry point for the composition builder pattern.</p>
 */
public final class AdviceComposers {

	/**
	 * Only holds the static compose() entry point, so it is never instantiated.
	 */
	private AdviceComposers() {
	}

	/**
	 * Start composing advices with type-safe parameter tracking.
	 */
	public static Composer0 compose() {
		// Starts with an empty, immutable entry list. Every then() returns a new composer, so one
		// composer can serve as a shared prefix for several chains.
		return new Composer0();
	}

	/**
	 * One slot in the chain, in call order. paramIndex is -1 for a plain advice; otherwise it is
	 * the 0-based position of that advice's argument in the later with(...) call. For example,
	 * then(a).then(pA).then(b).then(pB) gives indices -1, 0, -1, 1.
	 */
	record AdviceEntry(AroundAdvice advice, int paramIndex) {
	}

	// --- Composer0: No parameterized advices yet ---
	public static final class Composer0 {
		/**
		 * Never changed after construction. Each then() copies it, so earlier composers are
		 * unaffected by later additions.
		 */
		private final List<AdviceEntry> entries;

		/**
		 * Public, so a chain can also start here instead of compose(). Both start empty.
		 */
		public Composer0() {
			this.entries = List.of();
		}

		private Composer0(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer0 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer0 then(AroundAdvice advice) {
			// This only catches a parameterized advice whose static type is AroundAdvice. An
			// argument typed as ParameterizedAdvice picks the more specific overload at compile
			// time. Stored unbound, it would throw on every call.
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			// Copy rather than append in place, so the receiver stays valid for any other chain
			// built from it.
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer0(newEntries);
		}

		/**
		 * Add the first parameterized advice.
		 */
		public <P1> Composer1<P1> then(ParameterizedAdvice<P1> advice) {
			var newEntries = new ArrayList<>(entries);
			// The first parameterized advice takes argument slot 0. Each ComposerN gives the next
			// one slot N.
			newEntries.add(new AdviceEntry(advice, 0));
			return new Composer1<>(newEntries);
		}

		/**
		 * Build a composition with no parameters.
		 */
		public AroundAdvice build() {
			// With no parameterized advices, every entry runs as is, so no binding step or
			// ComposedN wrapper is needed. An empty chain yields a MultiAround that just runs the
			// operation.
			var advices = entries.stream().map(AdviceEntry::advice).toArray(AroundAdvice[]::new);
			return new MultiAround(advices);
		}
	}

	// --- Composer1: One parameterized advice ---
	public static final class Composer1<P1> {
		/**
		 * Each ComposerN has recorded exactly N parameterized advices. N is part of the type, so
		 * build() returns a ComposedN whose with() takes N arguments in the order the advices were
		 * added.
		 */
		private final List<AdviceEntry> entries;

		Composer1(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer1 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer1<P1> then(AroundAdvice advice) {
			// Plain advices never take an argument slot, so the composer type and its type
			// parameters stay the same.
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer1<>(newEntries);
		}

		public <P2> Composer2<P1, P2> then(ParameterizedAdvice<P2> advice) {
			var newEntries = new ArrayList<>(entries);
			// Slot 1, which is the second argument of Composed2.with(...). The new type parameter
			// P2 ties that argument's type to this advice.
			newEntries.add(new AdviceEntry(advice, 1));
			return new Composer2<>(newEntries);
		}

		public ComposedAdvices.Composed1<P1> build() {
			// Snapshot as an unmodifiable list, so the built Composed1 keeps this exact chain even
			// if this composer is extended later.
			return new ComposedAdvices.Composed1<>(List.copyOf(entries));
		}
	}

	// --- Composer2: Two parameterized advices ---
	public static final class Composer2<P1, P2> {
		private final List<AdviceEntry> entries;

		Composer2(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer2 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer2<P1, P2> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer2<>(newEntries);
		}

		public <P3> Composer3<P1, P2, P3> then(ParameterizedAdvice<P3> advice) {
			var newEntries = new ArrayList<>(entries);
			// The slot index always equals the number of parameterized advices already recorded,
			// so slots run 0..N-1 with no gaps.
			newEntries.add(new AdviceEntry(advice, 2));
			return new Composer3<>(newEntries);
		}

		public ComposedAdvices.Composed2<P1, P2> build() {
			return new ComposedAdvices.Composed2<>(List.copyOf(entries));
		}
	}

	// --- Composer3: Three parameterized advices ---
	public static final class Composer3<P1, P2, P3> {
		private final List<AdviceEntry> entries;

		Composer3(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer3 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer3<P1, P2, P3> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer3<>(newEntries);
		}

		public <P4> Composer4<P1, P2, P3, P4> then(ParameterizedAdvice<P4> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 3));
			return new Composer4<>(newEntries);
		}

		public ComposedAdvices.Composed3<P1, P2, P3> build() {
			return new ComposedAdvices.Composed3<>(List.copyOf(entries));
		}
	}

	// --- Composer4: Four parameterized advices ---
	public static final class Composer4<P1, P2, P3, P4> {
		private final List<AdviceEntry> entries;

		Composer4(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer4 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer4<P1, P2, P3, P4> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer4<>(newEntries);
		}

		public <P5> Composer5<P1, P2, P3, P4, P5> then(ParameterizedAdvice<P5> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 4));
			return new Composer5<>(newEntries);
		}

		public ComposedAdvices.Composed4<P1, P2, P3, P4> build() {
			return new ComposedAdvices.Composed4<>(List.copyOf(entries));
		}
	}

	// --- Composer5: Five parameterized advices ---
	public static final class Composer5<P1, P2, P3, P4, P5> {
		private final List<AdviceEntry> entries;

		Composer5(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer5 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer5<P1, P2, P3, P4, P5> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer5<>(newEntries);
		}

		public <P6> Composer6<P1, P2, P3, P4, P5, P6> then(ParameterizedAdvice<P6> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 5));
			return new Composer6<>(newEntries);
		}

		public ComposedAdvices.Composed5<P1, P2, P3, P4, P5> build() {
			return new ComposedAdvices.Composed5<>(List.copyOf(entries));
		}
	}

	// --- Composer6: Six parameterized advices ---
	public static final class Composer6<P1, P2, P3, P4, P5, P6> {
		private final List<AdviceEntry> entries;

		Composer6(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer6 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer6<P1, P2, P3, P4, P5, P6> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer6<>(newEntries);
		}

		public <P7> Composer7<P1, P2, P3, P4, P5, P6, P7> then(ParameterizedAdvice<P7> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 6));
			return new Composer7<>(newEntries);
		}

		public ComposedAdvices.Composed6<P1, P2, P3, P4, P5, P6> build() {
			return new ComposedAdvices.Composed6<>(List.copyOf(entries));
		}
	}

	// --- Composer7: Seven parameterized advices ---
	public static final class Composer7<P1, P2, P3, P4, P5, P6, P7> {
		private final List<AdviceEntry> entries;

		Composer7(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer7 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer7<P1, P2, P3, P4, P5, P6, P7> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer7<>(newEntries);
		}

		public <P8> Composer8<P1, P2, P3, P4, P5, P6, P7, P8> then(
				ParameterizedAdvice<P8> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 7));
			return new Composer8<>(newEntries);
		}

		public ComposedAdvices.Composed7<P1, P2, P3, P4, P5, P6, P7> build() {
			return new ComposedAdvices.Composed7<>(List.copyOf(entries));
		}
	}

	// --- Composer8: Eight parameterized advices ---
	public static final class Composer8<P1, P2, P3, P4, P5, P6, P7, P8> {
		private final List<AdviceEntry> entries;

		Composer8(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer8 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer8<P1, P2, P3, P4, P5, P6, P7, P8> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer8<>(newEntries);
		}

		public <P9> Composer9<P1, P2, P3, P4, P5, P6, P7, P8, P9> then(
				ParameterizedAdvice<P9> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 8));
			return new Composer9<>(newEntries);
		}

		public ComposedAdvices.Composed8<P1, P2, P3, P4, P5, P6, P7, P8> build() {
			return new ComposedAdvices.Composed8<>(List.copyOf(entries));
		}
	}

	// --- Composer9: Nine parameterized advices ---
	public static final class Composer9<P1, P2, P3, P4, P5, P6, P7, P8, P9> {
		private final List<AdviceEntry> entries;

		Composer9(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer9 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer9<P1, P2, P3, P4, P5, P6, P7, P8, P9> then(AroundAdvice advice) {
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Use then() with ParameterizedAdvice type explicitly for type safety");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer9<>(newEntries);
		}

		public <P10> Composer10<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10> then(
				ParameterizedAdvice<P10> advice) {
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, 9));
			return new Composer10<>(newEntries);
		}

		public ComposedAdvices.Composed9<P1, P2, P3, P4, P5, P6, P7, P8, P9> build() {
			return new ComposedAdvices.Composed9<>(List.copyOf(entries));
		}
	}

	// --- Composer10: Ten parameterized advices (maximum) ---
	public static final class Composer10<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10> {
		/**
		 * Final stage: ten argument slots, 0 through 9, the most that ComposedAdvices can bind.
		 */
		private final List<AdviceEntry> entries;

		Composer10(List<AdviceEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Add a non-parameterized advice. Does not affect parameter count.
		 * 
		 * @param advice The advice to add (must not be ParameterizedAdvice)
		 * @return A new Composer10 with the advice added
		 * @throws IllegalArgumentException if advice is a ParameterizedAdvice
		 */
		public Composer10<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10> then(AroundAdvice advice) {
			// Composer10 has no then(ParameterizedAdvice) overload, so every parameterized advice
			// lands here whatever its static type. This check is what caps the count at ten.
			if (advice instanceof ParameterizedAdvice<?>) {
				throw new IllegalArgumentException(
						"Maximum of 10 parameterized advices supported. "
								+ "Consider combining some parameters into a single config record.");
			}
			var newEntries = new ArrayList<>(entries);
			newEntries.add(new AdviceEntry(advice, -1));
			return new Composer10<>(newEntries);
		}

		public ComposedAdvices.Composed10<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10> build() {
			// Same snapshot rule as the other stages. The entry list is fixed from here on.
			return new ComposedAdvices.Composed10<>(List.copyOf(entries));
		}
	}
}
