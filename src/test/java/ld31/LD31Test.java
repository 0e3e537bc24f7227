/*
 * Tests that drive one shared LD31 window from the event thread and judge it by its pixels and
 * fields. fresh() starts each round, and a test then sets keys, timers or sprite positions
 * directly. Ticks come from onframe(), and paint() both renders the scene and moves the sprites.
 * at() reads scene pixels, which are compared with colours taken from the game's own images. The
 * close test alone runs a separate JVM on CloseMain and checks its exit status.
 */
package ld31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One game window is shared by the tests (closing it would end the JVM); each test starts from
 * reset() and runs its ticks and checks on the event thread, so the game's timer cannot come
 * between them.
 */
public class LD31Test {
	/**
	 * Created once, on the event thread, by start().
	 */
	static LD31 game;
	/**
	 * Top-left colour of each resource image with alpha masked off, so they compare equal to at()
	 * results.
	 */
	static int floor, heroColor, splat;

	@BeforeClass
	public static void start() throws Throwable {
		floor = rgb("floor.png");
		heroColor = rgb("hero.png");
		splat = rgb("splat.png");
		onEdt(() -> game = new LD31());
	}

	static int rgb(String image) throws IOException {
		// The leading slash resolves the name from the classpath root; masking with 0xffffff drops
		// alpha bits.
		return ImageIO.read(LD31Test.class.getResource("/" + image)).getRGB(0, 0) & 0xffffff;
	}

	static void onEdt(Runnable steps) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(steps);
		} catch (InvocationTargetException e) {
			// Rethrows the cause so an assertion failing on the event thread fails the test as
			// itself, not wrapped.
			throw e.getCause();
		}
	}

	/** A new round with no keys held and no snowman due; returns the hero. */
	static LD31.Sprite fresh() {
		game.reset();
		game.keyDown.clear();
		game.snowmanCount = 0; // as onframe leaves it, before a paint counts the snowmen again
		// A start time a minute ahead; tests that want a snowman move it to now or earlier.
		game.gameStart = System.currentTimeMillis() + 60000;
		// The tests take the hero to be the first visible sprite.
		return game.visible.get(0);
	}

	/** Paints the game's component, updating its sprites; returns the 640x400 picture. */
	static BufferedImage paint() {
		BufferedImage shot = new BufferedImage(640, 400, BufferedImage.TYPE_INT_ARGB);
		Graphics g = shot.getGraphics();
		// Paints the first content component straight into the offscreen image, so each call is
		// also one movement step for bullets and snowmen.
		game.getContentPane().getComponent(0).paint(g);
		g.dispose();
		return shot;
	}

	/** The colour at scene pixel (x, y), drawn at twice its size. */
	static int at(BufferedImage shot, int x, int y) {
		// For example, scene pixel (160, 95) is read from image pixel (320, 190).
		return shot.getRGB(2 * x, 2 * y) & 0xffffff;
	}

	@Test
	public void startShowsTheFloorTheHeroAtTheCentreAndTheScores() throws Throwable {
		onEdt(() -> {
			fresh();
			assertTrue(game.isShowing());
			assertEquals("Ludumdare 31 - Snowmen ate my rifle - Sam Example", game.getTitle());
			BufferedImage shot = paint();
			assertEquals(floor, at(shot, 300, 190));
			assertEquals(heroColor, at(shot, 160, 95));
			boolean text = false;
			// Any pure white pixel in the top-left 150 by 22 scene area is taken as score text.
			for (int x = 0; x < 150; x++)
				for (int y = 0; y < 22; y++)
					text |= at(shot, x, y) == 0xffffff;
			assertTrue(text);
		});
	}

	@Test
	public void arrowsMoveTheHeroInsideTheFieldAndIceKeepsTheLastStep() throws Throwable {
		onEdt(() -> {
			LD31.Sprite hero = fresh();
			game.keyDown.add(KeyEvent.VK_LEFT);
			// One tick with left held moves x from 160 to 159 and sets flip.
			game.onframe();
			assertEquals(159, hero.x);
			assertTrue(hero.flip);

			// Each row holds a key and an edge position that the tick must leave unchanged, which
			// bounds the field to x 0..319 and y 80..189.
			int[][] edges = { { KeyEvent.VK_LEFT, 0, 100 }, { KeyEvent.VK_RIGHT, 319, 100 },
					{ KeyEvent.VK_UP, 160, 80 }, { KeyEvent.VK_DOWN, 160, 189 } };
			for (int[] edge : edges) {
				game.keyDown.clear();
				game.keyDown.add(edge[0]);
				hero.x = edge[1];
				hero.y = edge[2];
				game.onframe();
				assertEquals(edge[1], hero.x);
				assertEquals(edge[2], hero.y);
			}

			int[] savedFloor = game.floorPixels.clone();
			// With the whole floor this one colour, the held right and up are ignored and the hero
			// repeats lastDX, sliding from 160 to 159. The finally block restores the floor so
			// later tests see it.
			Arrays.fill(game.floorPixels, 0x408080);
			try {
				hero = fresh();
				game.lastDX = -1;
				game.lastDY = 0;
				game.keyDown.add(KeyEvent.VK_RIGHT);
				game.keyDown.add(KeyEvent.VK_UP);
				game.onframe();
				assertEquals(159, hero.x);
				assertEquals(100, hero.y);
			} finally {
				game.floorPixels = savedFloor;
				game.reset();
			}
		});
	}

	@Test
	public void spaceFiresOneBulletThatFliesTheWayTheHeroFacesUntilOffScreen() throws Throwable {
		onEdt(() -> {
			fresh();
			// Space is held over two ticks, yet exactly one bullet must exist.
			game.nextBullet = 0;
			game.keyDown.add(KeyEvent.VK_LEFT);
			game.keyDown.add(KeyEvent.VK_SPACE);
			game.onframe();
			game.onframe();
			LD31.Sprite[] bullets = game.visible.stream().filter(s -> s.data == game.bullet)
					.toArray(LD31.Sprite[]::new);
			assertEquals(1, bullets.length);
			LD31.Sprite bullet = bullets[0];
			assertEquals(155, bullet.x);
			paint();
			// Each paint moves the bullet 3 px left, from 155 to 152; from x 2 the next step
			// leaves the screen and drops it.
			assertEquals(152, bullet.x);
			bullet.x = 2;
			paint();
			assertFalse(game.visible.contains(bullet));
		});
	}

	@Test
	public void snowmenComeEveryThreeSecondsAndSplatAtTheirColumnThenFade() throws Throwable {
		onEdt(() -> {
			fresh();
			// Six seconds elapsed; after six ticks the hero plus three snowmen are expected.
			game.gameStart = System.currentTimeMillis() - 6000;
			game.onframe();
			LD31.Sprite first = game.visible.lastElement();
			assertTrue(first.x == 0 || first.x == 320);
			for (int i = 0; i < 5; i++) {
				paint();
				game.onframe();
			}
			paint();
			assertEquals(1 + 3, game.visible.size());

			// x 59 is one step short of targetX 60, so the first paint keeps it and the second
			// removes it, splatting 10 px below its y.
			first.targetX = 60;
			first.x = 59;
			first.y = 120;
			paint();
			assertTrue(game.visible.contains(first));
			paint();
			assertFalse(game.visible.contains(first));
			assertEquals(splat, at(paint(), 60, 130));

			// No more spawns. After 100 ticks, some pixels near the splat must have red strictly
			// between floor and splat, showing the fade.
			game.gameStart = System.currentTimeMillis() + 60000;
			for (int i = 0; i < 100; i++)
				game.onframe();
			BufferedImage shot = paint();
			int faded = 0;
			for (int x = 45; x < 75; x++)
				for (int y = 105; y < 135; y++) {
					int red = at(shot, x, y) >> 16;
					if (red > floor >> 16 && red < splat >> 16)
						faded++;
				}
			assertTrue(faded > 0);
		});
	}

	@Test
	public void aBulletNearASnowmanRemovesBothAndScores() throws Throwable {
		onEdt(() -> {
			// score and high score before the hit, then after it
			int[][] cases = { { 0, 5, 1, 5 }, { 5, 5, 6, 6 } };
			for (int[] scores : cases) {
				LD31.Sprite hero = fresh();
				// A start time of now makes the first tick spawn a snowman as the last sprite.
				game.gameStart = System.currentTimeMillis();
				game.nextBullet = 0;
				game.keyDown.add(KeyEvent.VK_SPACE);
				game.onframe();
				LD31.Sprite snowman = game.visible.lastElement();
				snowman.x = 180;
				snowman.y = hero.y;
				game.score = scores[0];
				game.highScore = scores[1];
				paint(); // the bullet flies to x 168, 12 px from the snowman
				paint();
				// Both the bullet and the snowman are gone, leaving only the hero.
				assertEquals(Arrays.asList(hero), game.visible);
				assertEquals(scores[2], game.score);
				assertEquals(scores[3], game.highScore);
			}
		});
	}

	@Test
	public void aSnowmanReachingTheHeroStartsANewRoundAtTheNextTick() throws Throwable {
		LD31.Sprite[] before = new LD31.Sprite[2];
		onEdt(() -> {
			LD31.Sprite hero = before[0] = fresh();
			game.gameStart = System.currentTimeMillis();
			game.onframe();
			LD31.Sprite snowman = before[1] = game.visible.lastElement();
			// 10 px from the hero, at its own column: it also dies there and splats the floor
			snowman.x = snowman.targetX = 170;
			snowman.y = hero.y;
			game.score = 3;
			game.highScore = 7;
			paint();
			assertEquals(splat, at(paint(), 180, 110));
		});
		// Leaves room for the game's own timer to tick and start the new round, which keeps
		// lastScore 3, zeroes score, keeps highScore 7 and clears the splat.
		Thread.sleep(500);
		onEdt(() -> {
			assertEquals(3, game.lastScore);
			assertEquals(0, game.score);
			assertEquals(7, game.highScore);
			assertFalse(game.visible.contains(before[0]));
			assertFalse(game.visible.contains(before[1]));
			assertEquals(floor, at(paint(), 180, 110));
		});
	}

	@Test
	public void closingTheWindowEndsTheProcessWithStatus255() throws Exception {
		// The child runs the same java binary and classpath; its output is discarded and its
		// errors are shown here.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ld31.CloseMain")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		boolean ended = child.waitFor(30, TimeUnit.SECONDS);
		// Kills a child that is still running after 30 s before the assertions, so it does not
		// outlive the test.
		child.destroyForcibly();
		assertTrue(ended);
		assertEquals(255, child.exitValue());
	}
}
