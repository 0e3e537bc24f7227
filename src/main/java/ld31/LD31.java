/*
 * A small top-down game runs on a 320×200 buffer, drawn at double size in a window. A Swing timer
 * fires every 30 ms and, on the event thread, resets the round if needed, runs `onframe` for
 * input, bullets, floor fading and snowman spawning, then repaints. Painting calls each sprite's
 * `update`, which moves it, checks hits and drops dead sprites. The background image is both the
 * drawing surface and game state, since splats stamped into it change hero movement.
 */
package ld31;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

public class LD31 extends JFrame {
	int gw = 320;
	int gh = 200;
	int[] floorPixels;
	int[] pixels = new int[gw * gh];

	/**
	 * Loads a classpath image and writes its width and height into `dims`. It returns the pixels
	 * as row-major ARGB ints and rethrows an `IOException` unchecked.
	 */
	int[] getPixels(String name, int[] dims) {
		try {
			BufferedImage pimg = ImageIO.read(this.getClass().getResource("/" + name));
			dims[0] = pimg.getWidth();
			dims[1] = pimg.getHeight();
			int pixels[] = new int[dims[0] * dims[1]];
			pimg.getRGB(0, 0, dims[0], dims[1], pixels, 0, dims[0]);
			return pixels;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private BufferedImage img;
	private Sprite hero;

	Vector<Sprite> visible = new Vector<Sprite>();
	long nextBullet = 0;
	int snowmanCount = 0;
	long gameStart = 0;
	private boolean needReset;

	/**
	 * A sprite's image top-left sits at (x - cx, y - cy). `frameSet` lists 1-based frame numbers
	 * chosen by `frame` modulo its length. `update` returns false to have painting remove the
	 * sprite.
	 */
	class Sprite {
		Object data;
		private BufferedImage img;
		private int h;
		private int w;
		int x = 0;
		int y = 0;
		int cx = 0;
		int cy = 0;
		int frame = 0;
		boolean flip = false;
		int frameSet[] = { 1 };
		boolean live = true;
		int targetX = 0;

		boolean update() {
			return live;
		}

		Sprite(BufferedImage inImg, int w, int h) {
			this.w = w;
			this.h = h;
			img = inImg;
		}
	}

	int lastDX = 0;
	int lastDY = 0;

	String bullet = "bullet";

	void onframe() {
		long time = System.currentTimeMillis();
		boolean walking = false;
		int dx = 0;
		int dy = 0;

		if (keyDown.contains(KeyEvent.VK_LEFT)) {
			dx = -1;
			hero.flip = true;
			walking = true;
		}
		if (keyDown.contains(KeyEvent.VK_RIGHT)) {
			dx = 1;
			hero.flip = false;
			walking = true;
		}

		if (keyDown.contains(KeyEvent.VK_UP)) {
			dy = -1;
			walking = true;
		}
		if (keyDown.contains(KeyEvent.VK_DOWN)) {
			dy = 1;
			walking = true;
		}

		// This allows at most one bullet per 200 ms, fired in the direction the hero faces.
		if (keyDown.contains(KeyEvent.VK_SPACE) && time > nextBullet) {
			nextBullet = time + 200;
			final int deltaX = hero.flip ? -1 : 1;
			Sprite spr = new Sprite(bulletImg, 5, 5) {
				boolean update() {
					x += deltaX * 3;
					// The frame comes from the clock, so the animation speed does not depend on
					// how often `update` runs. The mask keeps the value non-negative.
					frame = (int) (System.currentTimeMillis() / 20) & 0xffffff;
					// A bullet is dropped once x leaves 1..gw-1, or after a snowman hit clears
					// `live`.
					if (x > 0 && x < gw) {
						if (live)
							return true;
					}
					return false;
				}
			};
			spr.data = bullet;
			spr.frameSet = new int[] { 1, 2, 3, 4, 5, 6 };
			spr.cx = 2;
			spr.cy = 10;
			spr.x = hero.x + deltaX * 5;
			spr.y = hero.y;
			visible.add(spr);
		}

		// on this floor colour the hero keeps the previous step's movement
		int imgColor = img.getRGB(hero.x, hero.y);
		// The mask keeps only the top two bits of red and green and the top bit of blue, so nearby
		// shades match. Setting `walking` false also freezes the hero's animation.
		imgColor &= 0xc0c080;
		if (imgColor == 0x408080) {
			dx = lastDX;
			dy = lastDY;
			walking = false;
		}

		hero.x += dx;
		hero.y += dy;
		lastDX = dx;
		lastDY = dy;
		// These clamps keep the hero inside the image, which the `getRGB` call on the next frame
		// needs.
		if (hero.y < 80) {
			hero.y = 80;
		}

		if (hero.y >= 190)
			hero.y = 189;

		if (hero.x < 0) {
			hero.x = 0;
		}
		if (hero.x >= gw) {
			hero.x = gw - 1;
		}

		if (walking) {
			hero.frame++;
			hero.frameSet = new int[] { 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7 };
		} else {
			hero.frameSet = new int[] { 1 };
		}

		// fade random pixels back towards the floor image
		for (int i = 0; i < 128; i++) {
			// Each channel is divided by 4, and the mask clears bits shifted in from the channel
			// above. The result is three quarters current plus one quarter floor; for example,
			// current 200 and floor 40 give 50*3 + 10 = 160.
			int rx = 1 + rnd.nextInt(gw - 3);
			int ry = rnd.nextInt(gh - 3);
			int floor = floorPixels[ry * gw + rx];
			int current = img.getRGB(rx, ry);
			floor = (floor >> 2) & 0x3f3f3f3f;
			current = (current >> 2) & 0x3f3f3f3f;
			img.setRGB(rx, ry, current + current + current + floor);
		}

		// snowmanCount is rebuilt by each live snowman's update during painting
		long snowExp = 1 + (time - gameStart) / 3000;
		if (snowmanCount < snowExp) {
			Sprite snowman = new Sprite(snowmanImg, 20, 30) {
				@Override
				boolean update() {
					snowmanCount++;

					// A bullet within 13 px kills both sprites and scores. The hero within 17 px
					// sets `needReset`, which the timer handles before the next `onframe`.
					for (int i = 0; i < visible.size(); i++) {
						Sprite spr = visible.get(i);
						double dx = spr.x - x;
						double dy = spr.y - y;
						double d = Math.sqrt(dx * dx + dy * dy);
						if (spr.data == bullet) {
							if (d < 13.0) {
								live = false;
								spr.live = false;
								score++;
								// Score rises one at a time, so `highScore` keeps step once it is
								// passed.
								if (score > highScore) {
									highScore++;
								}
							}
						} else {
							if (spr == hero && d < 17.0)
								needReset = true;
						}
					}

					// A snowman walks horizontally toward its target column and dies when it
					// reaches it, leaving a splat stamped into the floor image.
					if (x < targetX) {
						x++;
					} else if (x > targetX) {
						x--;
					} else {
						live = false;
					}

					// The splat is stamped centred on the snowman into the background, where the
					// fading loop slowly erases it.
					if (!live) {
						Graphics g = LD31.this.img.getGraphics();
						g.drawImage(splatImg, x - 15, y - 15, null);
						g.dispose();
					}

					frame++;
					return live;
				}
			};
			snowman.frameSet = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
			// Each snowman starts at the left or right edge, with y in 85..194 and a target column
			// within 50 px of the centre.
			snowman.x = gw * rnd.nextInt(2);
			snowman.y = rnd.nextInt(gh - 90) + 85;
			snowman.cy = snowman.h;
			snowman.cx = snowman.w / 2;
			snowman.targetX = gw / 2 + rnd.nextInt(100) - 50;
			System.out.println("Spawn:" + snowmanCount + "/" + snowExp);
			visible.add(snowman);
		}

		// The count is zeroed so the next paint pass recounts live snowmen. The spawn check
		// therefore uses the count from the last paint.
		snowmanCount = 0;

	}

	HashSet<Integer> keyDown = new HashSet<Integer>();
	private BufferedImage heroImg;
	private BufferedImage bulletImg;
	private BufferedImage snowmanImg;
	Random rnd;
	int score = 0;
	int highScore = 0;
	int lastScore = 0;
	private BufferedImage splatImg;

	/**
	 * This needs `img`, `floorPixels` and `heroImg` already set. It forces full alpha on the floor
	 * copy when restoring the background.
	 */
	void reset() {
		rnd = new Random(System.currentTimeMillis());
		visible.clear();
		lastScore = score;
		score = 0;
		gameStart = System.currentTimeMillis();
		hero = new Sprite(heroImg, 20, 20);
		hero.cx = hero.w / 2;
		hero.cy = hero.h;
		hero.x = gw / 2;
		hero.y = gh / 2;
		visible.add(hero);

		for (int i = 0; i < gw * gh; i++) {
			pixels[i] = 0xff000000 | floorPixels[i];
		}
		img.setRGB(0, 0, gw, gh, pixels, 0, gw);
	}

	public LD31() {
		img = new BufferedImage(gw, gh, BufferedImage.TYPE_4BYTE_ABGR);
		try {
			heroImg = ImageIO.read(this.getClass().getResource("/hero.png"));
			snowmanImg = ImageIO.read(this.getClass().getResource("/snowman.png"));
			bulletImg = ImageIO.read(this.getClass().getResource("/bullet.png"));
			splatImg = ImageIO.read(this.getClass().getResource("/splat.png"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// `floor.png` must be at least gw×gh, since `reset` and the fade loop index it as gw wide.
		floorPixels = getPixels("floor.png", new int[2]);

		reset();
		final Font font = Font.decode("SansSerif-BOLD-8");

		JComponent jc = new JComponent() {
			public void paint(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				// Doubling fills the 640×400 window, and nearest-neighbour sampling keeps the
				// pixels blocky.
				g2d.scale(2, 2);
		        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);				
				g2d.drawImage(img, 0, 0, null);
				// Each pass makes at most one swap per pair, so the list drifts towards y order
				// over frames and lower sprites draw on top.
				for (int i = 0; i < visible.size();) {
					Sprite cur, prev;
					if ((cur = visible.get(i)).update()) {
						if (i > 0) {
							if (cur.y < (prev = visible.get(i - 1)).y) {
								visible.set(i - 1, cur);
								visible.set(i, prev);
							}
						}
						drawSprite(g2d, cur);
						i++;
					} else {
						visible.remove(i);
					}
				}
				g2d.setFont(font);
				g2d.setColor(Color.black);
				// The text is drawn twice, offset by 1, giving a black shadow under the white.
				g2d.drawString("Score:" + score + " Highscore:" + highScore + " Lastscore:" + lastScore, 1, 21);
				g2d.setColor(Color.WHITE);
				g2d.drawString("Score:" + score + " Highscore:" + highScore + " Lastscore:" + lastScore, 0, 20);
			}
		};
		jc.setBounds(0, 0, gw * 2, gh * 2);
		jc.setDoubleBuffered(true);
		getContentPane().add(jc);
		this.setBounds(0, 0, gw * 2, gh * 2);
		this.setVisible(true);
		this.setResizable(false);
		this.setTitle("Ludumdare 31 - Snowmen ate my rifle - Sam Example");
		this.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				super.keyTyped(e);
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// `keyDown` holds the codes currently pressed, and `onframe` polls it each tick.
				keyDown.add(e.getKeyCode());
			}

			@Override
			public void keyReleased(KeyEvent e) {
				keyDown.remove(e.getKeyCode());
			}
		});

		// The timer runs on the event thread, as painting does, so game state is never touched
		// from two threads.
		final Timer timer = new Timer(30, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (needReset) {
					reset();
					needReset = false;
				}
				onframe();
				repaint();
			}
		});
		timer.start();
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				timer.stop();
				LD31.this.dispose();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// The process exits only after `windowClosing` stops the timer and disposes the
				// frame.
				System.exit(-1);
			}

		});

	}

	protected void drawSprite(Graphics2D g2d, Sprite s) {
		// `frameSet` entries are 1-based, hence the minus one. Frames sit side by side, so with
		// w=20 index 3 reads source x 60..80. Flipping swaps the source edges to mirror the frame.
		int frame = s.frameSet[s.frame % s.frameSet.length] - 1;
		int dx = s.x - s.cx;
		int dy = s.y - s.cy;
		if (s.flip)
			g2d.drawImage(s.img, dx, dy, dx + s.w, dy + s.h, (frame + 1) * s.w, 0, frame * s.w, s.h, null);
		else
			g2d.drawImage(s.img, dx, dy, dx + s.w, dy + s.h, frame * s.w, 0, (frame + 1) * s.w, s.h, null);
	}

	public static void main(String[] args) {
		new LD31();
	}
}
