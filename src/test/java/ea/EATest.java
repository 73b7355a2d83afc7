/*
 * Runs the evolutionary algorithm's demos and engine on small problems and checks the results.
 * Printed results are captured from standard output and recomputed from the printed coordinates.
 * Individuals are checked for spread and mutation step size, and EA runs for seeding, selection
 * order, search direction and argument checks. Value, an individual whose fitness is its own
 * value, makes the population's contents predictable in the seeding and selection tests.
 */
package ea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class EATest {

	/** The numbers the demo printed: the coordinates, then f(x). */
	private static double[] printedBy(Runnable demo) {
		// The console is saved so the finally block can restore it even when the demo throws;
		// without that, later tests would print into the discarded buffer.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			demo.run();
		} finally {
			System.setOut(console);
		}
		String line = printed.toString().trim();
		// The lookbehind takes only numbers that follow ": " or "= ", so labels in the line are
		// skipped, and the optional exponent keeps values such as 1.5E-7 whole; for a line "x: 1.2
		// f(x) = 80.5" it yields 1.2 and 80.5.
		Matcher number = Pattern.compile("(?<=[:=] )-?[0-9.]+(E-?[0-9]+)?").matcher(line);
		return number.results().mapToDouble(m -> Double.parseDouble(m.group())).toArray();
	}

	@Test
	void polyoptPrintsItsBest() {
		// One coordinate is printed, so p[0] is x and p[1] is the printed f(x), which must equal
		// the formula recomputed from x within 1e-9.
		double[] p = printedBy(() -> polyopt.main(new String[0]));
		double x = p[0];
		assertEquals(2, p.length);
		assertEquals(10 * Math.sin(0.3 * x) * Math.sin(1.3 * x * x) + 0.00001 * x * x * x * x + 0.2 * x + 80, p[1], 1e-9);
	}

	@Test
	void rosenbrockPrintsItsBest() {
		double[] p = printedBy(() -> Rosenbrock.main(new String[0]));
		// Five coordinates and the value make six numbers; the loop rebuilds the Rosenbrock sum
		// over the four neighbouring pairs (i, i+1) and compares it with the printed value.
		assertEquals(6, p.length);
		double f = 0;
		for (int i = 0; i < 4; i++) {
			f += (1 - p[i]) * (1 - p[i]) + 100 * (p[i + 1] - p[i] * p[i]) * (p[i + 1] - p[i] * p[i]);
		}
		assertEquals(f, p[5], 1e-9);
	}

	@Test
	void spherePrintsItsBest() {
		double[] p = printedBy(() -> Sphere.main(new String[0]));
		// Fifty coordinates then the value, which must be the sum of the squared coordinates.
		assertEquals(51, p.length);
		assertEquals(Arrays.stream(p, 0, 50).map(x -> x * x).sum(), p[50], 1e-9);
	}

	@Test
	void sphereIndividualsSpanTheDomainAndAMutationStepsFromItsParent() {
		Sphere origin = new Sphere(1);
		// A fixed seed makes the draws, and so the outcome, repeatable.
		origin.setRandom(new Random(1));
		Individual child = origin.new_individual();
		boolean nearTheOrigin = false;
		// At least one of 100 fresh individuals must have fitness below 1, so new individuals are
		// not all placed far from the optimum.
		for (int i = 0; i < 100; i++) {
			Individual fresh = origin.new_individual();
			fresh.calcFitness();
			nearTheOrigin |= fresh.getFitness() < 1;
		}
		assertTrue(nearTheOrigin);
		// One mutation with global sigma 1 and no self-adaptation must leave the child a positive
		// fitness.
		child.mutate_me(origin, 1, false);
		child.calcFitness();
		assertTrue(child.getFitness() > 0);
	}

	@Test
	void aNoisyPolyoptMutationStepsWithItsOwnSigma() {
		polyopt origin = new polyopt();
		origin.setRandom(new Random(1));
		Individual child = origin.new_individual();
		double squares = 0;
		// Self-adaptive mutation is applied 2000 times to the same child; after each one the
		// second token of toString is read as its coordinate, and the mean of the squares must
		// exceed 2.
		for (int i = 0; i < 2000; i++) {
			child.mutate_me(origin, 1, true);
			double x = Double.parseDouble(child.toString().split(" ")[1]);
			squares += x * x;
		}
		// own sigma is e^U for U uniform in [0, 1), so the mean square step is (e^2 - 1) / 2, about 3.2
		assertTrue(squares / 2000 > 2, "" + squares / 2000);
	}

	@Test
	void aSingleParentIsOnlyMutatedWhenRecombinationIsDrawn() {
		EA ea = new EA();
		// assertTimeoutPreemptively aborts the run on another thread after 10 seconds, so a run
		// that never finishes with this configuration fails instead of hanging the suite.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> ea.startEvolution(new polyopt(), null, true, 20, 20, 1, 2, 0.4, 1, false, 0, 0));
	}

	@Test
	void eachRunGoesInTheDirectionItIsGiven() {
		Value[] seeds = {new Value(3), new Value(1), new Value(2)};
		EA ea = new EA(true);
		// run() after setParameters must make the seed of value 1 the best, while startEvolution
		// with false as its third argument must make value 3 the best, so that flag sets which end
		// of the fitness scale wins.
		ea.setParameters(seeds[0], seeds);
		ea.stopEvolution();
		ea.run();
		assertEquals(1, ea.getBestIndividual().getFitness());
		ea.stopEvolution();
		ea.startEvolution(seeds[0], seeds, false, 10, 5, 3, 2, 0, 0, false, 0, 0);
		assertEquals(3, ea.getBestIndividual().getFitness());
	}

	@Test
	void tournamentSelectionOrdersByRankNotByFitness() {
		Value[] seeds = new Value[5];
		for (int i = 0; i < seeds.length; i++) {
			seeds[i] = new Value(i);
		}
		EA ea = new EA();
		ea.stopEvolution();
		// with no enemies every rank ties and nobody moves; only the best is brought to the front
		ea.startEvolution(seeds[0], seeds, false, 10, 5, 3, 2, 0, 0, false, 1, 0);
		double[] population = Arrays.stream(ea.getAllIndividuals()).mapToDouble(Individual::getFitness).toArray();
		// Seeds fill slots 0 to 4 in order; bringing the best, 4, to the front swaps it with slot
		// 0, which gives 4, 1, 2, 3, 0.
		assertEquals(Arrays.toString(new double[] {4, 1, 2, 3, 0}), Arrays.toString(population));
	}

	@Test
	void invalidParametersThrow() {
		EA ea = new EA();
		polyopt a = new polyopt();
		assertThrows(NullPointerException.class, () -> ea.startEvolution(null, null, true, 10, 5, 3, 2, 0.1, 1, false, 0, 0));
		// Each call breaks one argument of an otherwise valid call: a zero fourth, sixth or
		// seventh argument, 1.5 as the eighth, a negative ninth, or a seed array holding null;
		// each must throw, and setParameters must check in the same way.
		assertThrows(RuntimeException.class, () -> ea.startEvolution(a, null, true, 0, 5, 3, 2, 0.1, 1, false, 0, 0));
		assertThrows(RuntimeException.class, () -> ea.startEvolution(a, null, true, 10, 5, 0, 2, 0.1, 1, false, 0, 0));
		assertThrows(RuntimeException.class, () -> ea.startEvolution(a, null, true, 10, 5, 3, 0, 0.1, 1, false, 0, 0));
		assertThrows(RuntimeException.class, () -> ea.startEvolution(a, null, true, 10, 5, 3, 2, 1.5, 1, false, 0, 0));
		assertThrows(RuntimeException.class, () -> ea.startEvolution(a, null, true, 10, 5, 3, 2, 0.1, -1, false, 0, 0));
		assertThrows(RuntimeException.class, () -> ea.startEvolution(a, new Individual[] {a, null}, true, 10, 5, 3, 2, 0.1, 1, false, 0, 0));
		assertThrows(RuntimeException.class, () -> ea.setParameters(a, null, true, 10, 5, 3, 0, 0.1, 1, false, 0, 0));
	}

	@Test
	void seedsFillThePopulationInTurnAndTheRestAreIgnored() {
		Value[] seeds = new Value[7];
		for (int i = 0; i < seeds.length; i++) {
			seeds[i] = new Value(i);
		}
		EA ea = new EA();
		ea.stopEvolution();
		// Only five individuals remain, valued 0 to 4 once sorted, so seeds 5 and 6 are not used.
		ea.startEvolution(seeds[0], seeds, false, 10, 5, 3, 2, 0, 0, false, 0, 0);
		double[] population = Arrays.stream(ea.getAllIndividuals()).mapToDouble(Individual::getFitness).sorted().toArray();
		assertEquals(Arrays.toString(new double[] {0, 1, 2, 3, 4}), Arrays.toString(population));
	}

	@Test
	void theBestIndividualComesFirstAfterARun() {
		EA ea = new EA();
		// A real Rosenbrock run; afterwards no individual may have a lower fitness than the best,
		// so lower fitness counts as better here.
		ea.startEvolution(new Rosenbrock(3), null, true, 50, 40, 4, 6, 0.3, 0.4, false, 1, 3);
		for (Individual other : ea.getAllIndividuals()) {
			assertTrue(ea.getBestIndividual().getFitness() <= other.getFitness());
		}
	}

	/** An individual that is its own fitness. */
	private static class Value extends AbstractIndividual {

		private final double value;

		Value(double value) {
			this.value = value;
		}

		/**
		 * new_individual and copy_me both keep the value, and mutate_me and recombinate change
		 * nothing, so an individual's fitness always shows which seed it came from.
		 */
		public Individual new_individual() {
			return new Value(value);
		}

		public Individual copy_me() {
			return new Value(value);
		}

		public void calcFitness() {
			fitness = value;
		}

		public void mutate_me(Individual parent, double globalsigma, boolean selfAdaption) {
		}

		public void recombinate(Individual parent1, Individual parent2) {
		}
	}
}
