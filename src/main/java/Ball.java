/**
 * Moves one ball in fixed point with 8 fractional bits, so 256 world units make one pixel, and
 * keeps screenX, screenY and height as the pixel copies. update() runs the pitch game: walls, a
 * goal mouth, friction, gravity with a ground bounce, and bounces off the two players read from
 * GameCanvas. updateCatch() runs the stacking game, where balls in GameCanvas.sceneArray push
 * apart or rest on one another through hasNeighbors. loadTables must run before sin, cos, arctan,
 * launch or angleTo, and saveState and restoreState bracket a snapshot taken while the ball is
 * inactive.
 */
public final class Ball {

	public int size;
	public int halfSize;
	public int screenX;
	public int screenY;
	public int height;
	/**
	 * worldX, worldY and elevation are in 1/256 pixel, so pixel 100 is 25600, and the velocities
	 * in the same units are added once per frame.
	 */
	public int worldX;
	public int worldY;
	public int elevation;
	public int velocityX;
	public int velocityY;
	public int elevationVelocity;
	public int frame;
	public int animationFrame;
	/**
	 * Set only when an active ball goes deep past a side wall inside the goal mouth.
	 */
	public boolean hitLimit;
	public int prevWorldX;
	public int prevWorldY;
	/**
	 * Frames left during which collideWithPlayers ignores players after a hit.
	 */
	public int cooldown;
	public boolean collidedX;
	public boolean collidedY;
	public int[] state = new int[50];
	public boolean active;
	/**
	 * Each table holds 64 signed 16-bit entries covering one quadrant and is filled by loadTables.
	 */
	private static short sinTable[];
	private static short cosTable[];
	private static short atanTable[];
	// helper vars
	public int nearestIndex;
	public int secondIndex; // next nearby ball when 3 balls are hanging together

	public Ball(int s) {
		// Ball(3) gives size 12 and halfSize 6.
		size = 4 * s;
		halfSize = size / 2;
		active = true;
	}

	public final void reset(int x, int y) {
		screenX = x;
		screenY = y;
		height = 0;
		// Pixel 50 becomes world 12800, and prev equals current so the ball starts with no motion.
		worldX = x<<8;
		worldY = y<<8;
		elevation = 0;
		velocityX = 0;
		velocityY = 0;
		elevationVelocity = 0;
		prevWorldX = worldX;
		prevWorldY = worldY;
		hitLimit = false;
	}

	public final int angleTo(int x, int y) {
		// Returns the direction from point (x,y) toward the ball, in 256 steps per turn.
		return arctan(screenY - y, screenX - x );
	}

	public final void launch(int x, int y, int s, int upSpeed) {
		int angle = arctan(y - screenY, x - screenX);
		// The table value is quartered, multiplied by the speed s and divided by 256, giving world
		// units per frame.
		velocityX = ((cos(angle) >> 2) * s) >> 8;
		velocityY = ((sin(angle) >> 2) * s) >> 8;
		elevationVelocity = upSpeed;
		elevation = 0;
	}

	public final void update() {
		frame++;
		prevWorldX = worldX;
		prevWorldY = worldY;
		worldX += velocityX;
		worldY += velocityY;
		// Elevation advances here and again after gravity below, so it moves twice per frame.
		elevation += elevationVelocity;
		// x-axis collision
		if (worldX >= (560<<8) || worldX < (halfSize<<8)) {
			// The ball bounces off the side wall unless input is free, it is below 60 px, and its
			// y lies in the mouth from 108 to 228 px widened by a quarter of size; otherwise it
			// enters the goal branch.
			if (GameCanvas.blockInput || elevation >= (60<<8) || worldY>(228+(halfSize>>1))<<8 || worldY<(108-(halfSize>>1))<<8) {
				// Clamps to whichever wall is nearer, judged against the midpoint 280 px.
				worldX = (worldX >= (280<<8))?560<<8:(halfSize<<8);
				// Reverses and keeps 160/256 of the speed: velocityX 512 becomes -320, and 320 is
				// added to elevationVelocity.
				velocityX = -(160*velocityX)>>8;
				elevationVelocity += Math.abs(velocityX);
			} else {
				boolean top = false;
				boolean bottom = false;
				// Within halfSize of the mouth edges the ball is on a post, which turns horizontal
				// speed into vertical speed away from the post and sends x back toward the middle.
				if (worldY <= (108+(halfSize))<<8) top = true;
				if (worldY >= (228-(halfSize))<<8) bottom = true;
				int tempV2 = Math.abs(velocityY);
				if (top) {
					velocityY = Math.abs(velocityX);
					velocityX = -(velocityX>>1) + ((screenX > 280)?-tempV2:tempV2);
					if (active) GameCanvas.showPopup(GameCanvas.instance.messageTable[21][2], (screenX >= 280)?0:1);
				}
				if (bottom) {
					velocityY = -Math.abs(velocityX);
					velocityX = -(velocityX>>1) + ((screenX > 280)?-tempV2:tempV2);
					if (active) GameCanvas.showPopup("UYYYYY!", (screenX >= 280)?0:1);
				}
				if (worldX >= (575<<8) || worldX < -(15<<8)) {
					if (active) {
						hitLimit = true;
						// Doubling worldX and zeroing every speed keeps the ball beyond the limit
						// on later frames.
						worldX *= 2;
						velocityX = 0;
						velocityY = 0;
						elevationVelocity = 0;
					}
				}
			}
		}

		// y-axis collision
		if (worldY+(halfSize<<8) >= (336<<8) || worldY < 0) {
			worldY = (worldY>(336>>1))?(336<<8)-(halfSize<<8):0;
			velocityY = -(160*velocityY)>>8;
			elevationVelocity += Math.abs(velocityY);
		}

		// friction
		if (!GameCanvas.frictionOff) {
			// Beyond 308 px or below 252 px the ball is pulled toward the middle by 80 per frame;
			// in between, a ball slower than 80 gets a 120 nudge so it does not stop there, and
			// zero speed is nudged negative.
			if (screenX > 308) velocityX -= 80;
			else if (screenX < 252) velocityX += 80;
			else if (Math.abs(velocityX)<80) {
				if (velocityX > 0 && !GameCanvas.blockInput) velocityX += 120;
				else velocityX -= 120;
			}
			// Drag is 18 in the air and 40 on the ground, and both axes snap to zero once both
			// fall below it.
			int minV = (elevation>0) ? 18 : 40;
			if (velocityX>0) velocityX -= minV;
			if (velocityX<0) velocityX += minV;
			if (velocityY>0) velocityY -= minV;
			if (velocityY<0) velocityY += minV;
			if (Math.abs(velocityX)<minV && Math.abs(velocityY)<minV) {
				velocityX = 0;
				velocityY = 0;
			}
		}

		// gravity
		if (elevationVelocity > -(40<<8)) elevationVelocity -= (10<<7);
		elevation += elevationVelocity;

		// bounce off ground
		if (elevation < 0) {
			elevation = 0;
			// Keeps 60% reversed: -5000 becomes 3000, which survives, while -4000 gives 2400, at
			// most 2560, and stops.
			elevationVelocity = -(elevationVelocity *  6)/10;
			if (elevationVelocity <= (10<<8)) elevationVelocity = 0;
		}

		if (active) {
			// player collision
			collidedX = false;
			collidedY = false;
		}
		// Players only reach balls below 60 px elevation.
		if (elevation < (60<<8)) collideWithPlayers();

		// update screen coords
		screenX = worldX >> 8;
		screenY = worldY >> 8;
		height = elevation >> 8;
	}

	/**
	 * Tests the move from the current to the next world position against each player: crossing the
	 * player's x span within size vertically, or crossing its y line within size horizontally. The
	 * first player hit decides the bounce and true is returned.
	 */
	public final boolean collideWithPlayers() {
		if (!active) return false;
		if (cooldown > 0) {
			cooldown--;
			return false;
		}
		int nextWorldX = worldX + velocityX;
		int nextWorldY = worldY + velocityY;
		for (int i=0; i<2; i++) {
			// skip if this player is not affecting bouncing of this ball
			if (GameCanvas.kickTimers[i] > 0 || GameCanvas.isSlotEmpty(i)) continue;
			// check vertical segment collision
			collidedX = false;
			collidedY = false;
			// cross
			if (worldX>>8 < GameCanvas.playerX[i]+halfSize && nextWorldX>>8 >= GameCanvas.playerX[i]-halfSize  ||  worldX>>8 > GameCanvas.playerX[i]-halfSize && nextWorldX>>8 <= GameCanvas.playerX[i]+halfSize) {
				// playerX and playerY are pixels, so the midpoint of the current and next world
				// positions is shifted by 9: 25600 and 26112 give 101.
				int center = (nextWorldY + worldY) >> 9;
				if (Math.abs(GameCanvas.playerY[i] - center) < size) collidedX = true;
			}
			// check horizontal segment collision
			// cross
			if (worldY>>8 < GameCanvas.playerY[i] && nextWorldY>>8 >= GameCanvas.playerY[i]  ||  worldY>>8 > GameCanvas.playerY[i] && nextWorldY>>8 <= GameCanvas.playerY[i]) {
				int center = (nextWorldX + worldX) >> 9;
				if (Math.abs(GameCanvas.playerX[i] - center) < size) collidedY = true;
			}
			if (collidedX || collidedY) {
				// bounce off the player - modify ball speed
				cooldown = 2;
				int playerX = GameCanvas.playerX[i];
				int playerY = GameCanvas.playerY[i];
				// dir encodes the approach side: 2 from the right, 6 from the left, 4 from below,
				// 0 from above, and a vertical approach on top of a horizontal one adds or
				// subtracts 1 to give 1, 3, 5 or 7. A value of -1 leaves the speed alone but still
				// counts as a hit.
				int dir = -1;
				if (velocityX<0 && worldX>>8>playerX+halfSize) dir=2;
				if (velocityX>0 && worldX>>8<playerX-halfSize) dir=6;
				if (velocityY<0 && worldY>>8>playerY+halfSize) dir = (dir==-1)?4:dir+1;
				if (velocityY>0 && worldY>>8<playerY-halfSize) dir = (dir==-1)?0:dir-1;
				int tempVY = (velocityY*160)>>8;
				int tempVX = (velocityX*160)>>8;
				switch(dir) {
				case -1: // do nothing
					break;
				case 0: velocityY = -tempVY; break;
				// Diagonal hits swap the axes and negate them: tempVX 100 and tempVY 50 give
				// velocityX -50 and velocityY -100.
				case 1: case 3: case 5: case 7: int t = tempVX; velocityX = -tempVY; velocityY = -t; break;
				case 2: velocityX = -tempVX; break;
				case 4: velocityY = -tempVY; break;
				case 6: velocityX = -tempVX; break;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the first 12 of the 50 slots, in the order restoreState reads them back. Clearing
	 * active turns off player collision and popups.
	 */
	public final void saveState() {
		int i = 0;
		state[i++] = screenX;
		state[i++] = screenY;
		state[i++] = height;
		state[i++] = worldX;
		state[i++] = worldY;
		state[i++] = elevation;
		state[i++] = velocityX;
		state[i++] = velocityY;
		state[i++] = elevationVelocity;
		state[i++] = prevWorldX;
		state[i++] = prevWorldY;
		state[i++] = frame;
		active = false;
	}

	/**
	 * Reads back the same first 12 slots; without an earlier saveState a new Ball reads zeros.
	 */
	public final void restoreState() {
		int i = 0;
		screenX = state[i++];
		screenY = state[i++];
		height = state[i++];
		worldX = state[i++];
		worldY = state[i++];
		elevation = state[i++];
		velocityX = state[i++];
		velocityY = state[i++];
		elevationVelocity = state[i++];
		prevWorldX = state[i++];
		prevWorldY = state[i++];
		frame = state[i++];
		active = true;
	}

	public static final void loadTables(GameCanvas l) {
		// Reads 384 bytes as three blocks of 128 (sine, cosine, arctangent), each holding 64
		// big-endian 16-bit values.
		byte temp[] = new byte[6 * 64];
		l.readResourceInto(temp, "/trig.bin");
		sinTable = new short[64];
		cosTable = new short[64];
		atanTable = new short[64];
		for (int i=0; i<sinTable.length; i++) {
			// SIN
			sinTable[i] = (short) (((0x00ff & temp[i * 2]) << 8) | (0x00ff & temp[i * 2 + 1]));
			// COS
			cosTable[i] = (short) (((0x00ff & temp[i * 2 + (64 * 2)]) << 8) | (0x00ff & temp[i * 2 + 1 + (64 * 2)]));
			// ARCTAN
			atanTable[i] = (short) (((0x00ff & temp[i * 2 + (64 * 2) + (64 * 2)]) << 8) | (0x00ff & temp[i * 2 + 1 + (64 * 2) + (64 * 2)]));
		}
	}

	// angle is given in 256 steps per full turn
	public static final int sin(int angle) {
		while (angle<0) angle += 256;
		int value;
		int a = angle % 256;
		// Quadrants 0 and 2 read index a%64 and quadrants 1 and 3 read the mirrored index
		// 63-(a%64); angle 200 is quadrant 3, so it reads index 55 and is negated because a is 128
		// or more.
		int quadrant = ((a)>>6) % 2;
		if (quadrant == 0) value = sinTable[a % 64];
		else value = sinTable[63-(a % 64)];
		if (a>=128) value = -value;
		return value;
	}

	// angle is given in 256 steps per full turn
	public static final int cos(int angle) {
		while (angle<0) angle += 256;
		int value;
		int a = angle % 256;
		int quadrant = ((a)>>6) % 2;
		if (quadrant == 0) value = cosTable[a % 64];
		else value = cosTable[63-(a % 64)];
		// Cosine is negative for a from 64 to 191, the second and third quadrants.
		if ((a>>6) == 1 || (a>>6) == 2) value = -value;
		return value;
	}

	public static final int arctan(int y, int x) {
		int i = 0;
		int val1;
		if (x != 0) {
			// The ratio |y/x| is scaled by 1024, and x of zero uses 99999 so that the search below
			// runs to its cap of 63.
			val1 = (y<<10)/x;
		} else val1 = 99999;
		if (val1<0) val1 = -val1;
		for (i=0; atanTable[i]<val1; i++) {
			if (i>=63) {
				break;
			}
		}
		// The signs of y and x map the first-quadrant index to a full turn: y -5 and x 3 give
		// (256-i)%256.
		if (y>=0 && x >= 0) return i;
		else if (y>=0 && x < 0) return 128-i;
		else if (y<0 && x < 0) return 128+i;
		return ((256-i)%256);
	}

	// ***** Catch game ***** //
	public final void updateCatch() {
		frame++;
		worldX += velocityX;
		worldY += velocityY;
		elevation += elevationVelocity;
		// friction
		velocityX = (velocityX*70)/100;
		boolean hang = hasNeighbors(1);
		if (worldY > 110<<8 || hang) {
			// collision with ground
			if (worldY > 110<<8) {
				worldY = 110<<8;
				velocityY = -(5*velocityY)/10;
				if (velocityY >= -(2<<8)) velocityY = 0;
			} else { // hangging ball
				int dist = Math.abs(GameCanvas.sceneArray[nearestIndex].worldX-worldX);
				if (Math.abs(screenY - GameCanvas.sceneArray[nearestIndex].screenY) < 10 && frame<50) {
					if (worldX < GameCanvas.sceneArray[nearestIndex].worldX) {
						velocityX -= 2304 - (dist/2);
						GameCanvas.sceneArray[nearestIndex].velocityX += 2304 - (dist/2);
					} else {
						velocityX += 2304 - (dist/2);
						GameCanvas.sceneArray[nearestIndex].velocityX -= 2304 - (dist/2);
					}
				}
				if (Math.abs(GameCanvas.sceneArray[nearestIndex].screenY - screenY) > 10) {
					worldY = (GameCanvas.sceneArray[nearestIndex].screenY-11)<<8;
					if (GameCanvas.sceneArray[nearestIndex].velocityY < 0) GameCanvas.sceneArray[nearestIndex].velocityY = 0;
					velocityY = -(6*velocityY)/10;
					if (velocityY >= -(2<<8)) velocityY = 0;
				}
			}
		}
		if (worldX >= (120<<8)) {
			worldX = 120<<8;
			velocityX = -(50*velocityX)/100;
		}
		if (worldX <= (20<<8)) {
			worldX = 20<<8;
			velocityX = -(50*velocityX)/100;
		}
		// gravity
		if (velocityY < 1706) velocityY += (2<<8);
		worldY += velocityY;
		screenY = worldY >> 8;
		hang = hasNeighbors(2);
		if (hang) {
			// With two neighbours lower on screen and a fall no faster than 2048 the ball rests 10
			// px above the nearest; while frame is below 50 and the average neighbour x exceeds 30
			// px it drifts by a fifteenth of its offset from that average, otherwise it stops
			// sideways.
			if (velocityY <= (8<<8) && GameCanvas.sceneArray[nearestIndex].screenY > screenY && GameCanvas.sceneArray[secondIndex].screenY > screenY) {
				// resting on two balls below - stop falling
				velocityY = 0;
				worldY = (GameCanvas.sceneArray[nearestIndex].screenY-10)<<8;
				int averageX = (GameCanvas.sceneArray[nearestIndex].worldX + GameCanvas.sceneArray[secondIndex].worldX) / 2;
				if (Math.abs(averageX) > (30<<8) && frame<50) {
					velocityX += (worldX - averageX)/15;
				} else velocityX = 0;
			} else {
				int dist = Math.abs(GameCanvas.sceneArray[nearestIndex].worldX-worldX);
				int dist2 = Math.abs(GameCanvas.sceneArray[secondIndex].worldX-worldX);
				if (worldX < GameCanvas.sceneArray[nearestIndex].worldX) {
					velocityX -= 2304 - (dist/2);
					GameCanvas.sceneArray[nearestIndex].velocityX += 2304 - (dist/2);
				} else {
					velocityX += 2304 - (dist/2);
					GameCanvas.sceneArray[nearestIndex].velocityX -= 2304 - (dist/2);
				}
				if (worldX < GameCanvas.sceneArray[secondIndex].worldX) {
					velocityX -= 2304 - (dist2/2);
					GameCanvas.sceneArray[secondIndex].velocityX += 2304 - (dist2/2);
				} else {
					velocityX += 2304 - (dist2/2);
					GameCanvas.sceneArray[secondIndex].velocityX -= 2304 - (dist2/2);
				}
			}
		}
		worldY -= velocityY;
		// update screen coords
		screenX = worldX >> 8;
		screenY = worldY >> 8;
		height = elevation >> 8;
		// Cycles animationFrame through 0 to 2 only while falling faster than 1536.
		if (velocityY > (6<<8)) animationFrame = (animationFrame + 1) % 3;
	}

	/**
	 * Scans the first droppedCount entries of sceneArray, skipping this ball, and counts balls
	 * within 20 px across and 10 px down. The first match goes to nearestIndex and later ones to
	 * secondIndex, and it returns true as soon as the count reaches amount.
	 */
	public final boolean hasNeighbors(int amount) {
		int i;
		int hang = 0;
		for (i=0; i<GameCanvas.droppedCount; i++) {
			if (GameCanvas.sceneArray[i] == this) continue;
			if (Math.abs(screenX - GameCanvas.sceneArray[i].screenX) < 20 && Math.abs(screenY - GameCanvas.sceneArray[i].screenY) < 10) {
				if (hang == 0) {
					nearestIndex = i;
				} else secondIndex = i;
				hang++;
				if (hang==amount) return true;
			}
		}
		return false;
	}

}
