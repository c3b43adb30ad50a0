/*
 * Drives one enemy creature through its spawn data, per-tick behaviour, drawing and damage.
 * `readFrom` loads the spawn record, and `update` runs once per tick: it rates the player and the
 * allies as targets, picks a behaviour state from that rating and then advances the current state.
 * Every state change goes through `setState`, which runs the entry setup for the new state and
 * then `updateSprite`; `updateSprite` sets the body frame and calls `updateAuxFrame` for the
 * overlay. Movement follows tile paths from `AStarSearch`, held in `pathX`/`pathY` and used up by
 * `stepAlongPath`, which hands over to `stepJump` at jump tiles. Positions are fixed point with 8
 * fractional bits, so pixel tests shift by 8.
 */
package unnamed;

/**
 * The super constructor registers the creature as sprite type 4, which is the type `isEnemy`
 * checks for.
 */
public final class Creature2 extends Sprite {

    /**
     * Index into `Game.enemyTypes` through `getUnitType`. That type's `values` and `data` arrays
     * supply the health, ranges, speed, ammo and timings used throughout.
     */
    public int typeId;

    // position the creature returns to after giving up a chase, -1 when unset
    public int originX;
    public int originY;

    /**
     * Fixed-point destination for a chase, an order walk or a cover move. It is shifted down to
     * pixels before it reaches `computePath`.
     */
    public int targetX;
    public int targetY;

    /**
     * Pixel point of the charge run, read from the spawn record only for charging types. It goes
     * straight to `computePath`, which divides it by the cell size.
     */
    private int chargeX;
    private int chargeY;

    /**
     * Ticks since the last state change. `setState` resets it and `update` increments it at the
     * end of each tick. In patrol state 7 it is set negative so that it counts a pause up to zero.
     */
    private int stateTimer;
    /**
     * Decremented every tick and set to 10 on entering recoil (state 14). `applyDamage` starts a
     * new recoil only when it is at or below 0, so two recoils are at least 10 ticks apart.
     */
    private int hitCooldown;

    // awareness of the current target, from 0 (none) up to 3 (close enough to strike)
    private int awareness;

    public int facing;
    public int health;
    public int maxHealth;

    /**
     * Shots left before a reload. It is filled from `data[8]` at spawn and when reload state 12
     * ends, and it drops by one on each entry to firing state 2.
     */
    private int ammo;

    /**
     * Body sprite. The facing and state pick its frame in `updateSprite`.
     */
    public SpriteState sprite;
    /**
     * Overlay drawn over the body. Its frame comes from `updateAuxFrame`, and its index is kept in
     * step with the body.
     */
    public SpriteState altSprite;
    /**
     * Advanced during a throw (state 13) and for as long as the thrown projectile stays in flight.
     */
    public SpriteState alarmIndicator;
    /**
     * Created in `readFrom` only for charging types or when flag 32 is set. The code that draws or
     * advances it depends on that same condition.
     */
    private SpriteState bubbleSprite;

    /**
     * Fixed-point point recorded when a throw is chosen, so the grenade goes where the target
     * stood then, not where it stands when the throw animation ends.
     */
    public int throwTargetX;
    public int throwTargetY;

    /**
     * Grenade returned by `Game.addGrenade`. `update` clears it once it is no longer in flight,
     * and while it is set no new throw can start.
     */
    public Creature projectile;
    /**
     * Unit being rated or attacked. `update` points it back at the player at the start of every
     * tick, then may move it to an ally.
     */
    private Entity2 targetUnit;

    /**
     * Number of nodes in the current path. The node arrays are tile coordinates with room for 96
     * entries.
     */
    public int pathLength;
    private int pathIndex;
    private short[] pathX;
    private short[] pathY;

    /**
     * Patrol points as interleaved pixel x,y pairs. The pause, sound and flag arrays hold one
     * entry per pair.
     */
    public int[] patrolPoints;
    private byte[] patrolPauses;
    private short[] patrolSounds;
    public byte[] patrolFlags;
    /**
     * Point the patrol is walking toward, and the direction of travel (+1 or -1), which reverses
     * at either end of the list.
     */
    private int patrolIndex;
    private int patrolStep;

    /**
     * Facing read at spawn. It is restored when the creature gets back to its origin or leaves
     * state 17.
     */
    public int spawnFacing;

    public boolean inCover;

    // set once the creature has been hurt or starts chasing
    private boolean provoked;

    /**
     * In firing state 2, set once the overlay animation finishes, which starts the post-shot wait
     * measured by `stateTimer`.
     */
    public boolean fired;

    /**
     * Set after the charge explosion. From then on `canCharge` returns false, so the creature
     * behaves like a non-charger.
     */
    private boolean exploded;

    /**
     * While set, `draw` clips the creature against `emergeEdgeX`.
     */
    public boolean emerging;

    /**
     * Allows one cover roll. `rollCoverChance` clears it, and it is set again when awareness drops
     * to 0 or when the creature is hit.
     */
    private boolean canRollCover;

    // set when the creature is killed mid-jump; it dies once it lands
    private boolean diesOnLanding;
    /**
     * Recomputed by `updateAlarm`. Together with `canCharge`, it decides whether `draw` shows the
     * bubble sprite.
     */
    private boolean alarmed;
    /**
     * Target kept by `updateLastAttacker`. `rateTarget` can follow it off screen and outside the
     * front arc.
     */
    private Entity2 lastAttacker;

    /**
     * World x of the edge the creature emerges from. `draw` turns it into a screen clip.
     */
    public int emergeEdgeX;
    private int hideLevel;

    /**
     * Bits used in this class: 1 lets the creature chase without being provoked, 2 turns idle into
     * patrol, 4 allows throws, 16 shows the `iconId` label, and 32 enables the alarm bubble.
     */
    public byte flags;

    /**
     * Sub-step inside a state. In death (state 1): 0 plays the animation, 1 waits, 2 is gone and 3
     * shows only a marker. In the charge (state 4): 0 winds up, 1 runs and 2 explodes.
     */
    public int phase;

    /**
     * Set while crossing jump tiles. While it is set, `stepAlongPath` hands each tick to
     * `stepJump`, and the overlay is hidden.
     */
    public boolean jumping;

    // landing spot of the current jump
    private int landingX;
    private int landingY;
    /**
     * Path node the path resumes from after landing.
     */
    private int landingIndex;

    // height offset used when throwing
    private int throwHeight;
    /**
     * Gun the creature was ordered to by `orderTo`. It is used in order states 11 and 10.
     */
    public Hunter gun = null;

    /**
     * Frame tables indexed by facing 0 to 7, used for recoil, power-shot death, the explosion and
     * the charge wind-up.
     */
    public static int[] recoilFrames;
    public static int[] powerShotDeathFrames;
    public static int[] explodeFrames;
    public static int[] windUpFrames;
    /**
     * Counts ticks in death phase 1. At 20 a puff is spawned and the body stops being drawn.
     */
    private int deathTimer = 0;
    /**
     * Set to 30 when a target close by is outside the front arc or is caught by the player, and
     * counted down while the target stays out of attack range. `updateAlarm` shows the second
     * bubble frame while it is under 30.
     */
    private int alertTimer = 0;
    /**
     * Label id drawn above the creature when flag 16 is set. The value -1 means no label.
     */
    public int iconId = -1;

    public static boolean isEnemy(Sprite sprite) {
        if (sprite.type == 4) {
            return true;
        }

        return false;
    }

    /**
     * The 96-node path buffers are allocated once here and reused by every `computePath`. The
     * origin starts unset at -1, and the player is the first target.
     */
    public Creature2() {
        super(4);
        this.pathX = new short[96];
        this.pathY = new short[96];
        this.pathLength = 0;
        this.pathIndex = 0;
        this.originX = -1;
        this.originY = -1;
        this.sprite = new SpriteState();
        this.altSprite = new SpriteState();
        this.alarmIndicator = new SpriteState();
        this.alarmIndicator.animId = 5;
        this.bubbleSprite = null;
        this.targetUnit = Game.player;
        this.provoked = false;
        this.inCover = false;
        this.exploded = false;
        this.jumping = false;
        this.diesOnLanding = false;
        this.alarmed = false;
        this.lastAttacker = null;
        this.canRollCover = true;
        this.emerging = false;
        this.emergeEdgeX = 0;
        this.gun = null;
        this.projectile = null;
    }

    /**
     * Only types 2, 7 and 10 charge, and only until their single explosion has happened.
     */
    private boolean canCharge() {
        if (((this.typeId != 2 && this.typeId != 7) && this.typeId != 10) || this.exploded) {
            return false;
        }

        return true;
    }

    /**
     * Reads one spawn record in a fixed field order. An exception while reading is printed and
     * leaves the fields read so far in place.
     */
    public final void readFrom(PackStream stream) {
        try {
            // Coordinates in the record are pixels and are shifted into fixed point here.
            this.subType = stream.readShort() & 65535;
            this.posX = stream.readShort() << 8;
            this.posY = stream.readShort() << 8;
            this.typeId = stream.read() & 255;
            // One byte sets both the current facing and the facing restored later.
            this.spawnFacing = this.facing = stream.read();
            // Full health comes from the type's `values[0]`.
            this.maxHealth = this.health = this.getUnitType().values[0];
            this.sprite.animId = this.getUnitType().data[6];
            this.altSprite.animId = this.sprite.animId;
            this.sprite.setFrame(Entity2.idleFrames[this.facing]);
            this.altSprite.setFrame(Entity2.standFrames[this.facing]);
            this.flags = (byte) stream.read();

            // The bubble starts on frame 336. `updateAlarm` and the charge entry switch it to 335.
            if (this.canCharge() || (this.flags & 32) != 0) {
                this.bubbleSprite = new SpriteState();
                this.bubbleSprite.animId = 0;
                this.bubbleSprite.setFrame(336);
            }

            // After the palette come four bytes: `data[0]` is the hit threshold used by
            // `shotMisses`, `data[1]` the throws left, `data[2]` the cover-roll percentage, and
            // `data[3]` is read but not used here. `values[0]` is the script spawned on death,
            // with -1 meaning none.
            this.setPalette((byte) stream.read());
            super.data[0] = (byte) stream.read();
            super.data[1] = (byte) stream.read();
            super.data[2] = (byte) stream.read();
            super.data[3] = (byte) stream.read();
            super.values[0] = stream.readShort();
            this.ammo = this.getUnitType().data[8];

            int count;

            // The count byte is doubled to give the number of coordinate shorts. For a charger the
            // first entry is the charge point. It has the same layout as a patrol entry, but its
            // pause and flag bytes are skipped and its sound slot becomes `values[1]`, the script
            // run after the explosion. For example, a count of 3 gives 6, a charger uses 2 of
            // them, and two patrol points remain.
            if ((count = (stream.read() & 255) << 1) > 0 && this.canCharge()) {
                this.chargeX = stream.readShort();
                this.chargeY = stream.readShort();
                stream.read();
                super.values[1] = stream.readShort();
                stream.read();
                count -= 2;
            }

            // A non-charger with a non-zero count gets every entry as a patrol point, and a record
            // with no entries leaves `patrolPoints` null.
            if (count > 0) {
                this.patrolPoints = new int[count];
                this.patrolPauses = new byte[count >> 1];
                this.patrolSounds = new short[count >> 1];
                this.patrolFlags = new byte[count >> 1];

                for (int idx = 0; idx < this.patrolPoints.length >> 1; idx++) {
                    this.patrolPoints[idx << 1] = stream.readShort();
                    this.patrolPoints[(idx << 1) + 1] = stream.readShort();
                    this.patrolPauses[idx] = (byte) stream.read();
                    this.patrolSounds[idx] = stream.readShort();
                    this.patrolFlags[idx] = (byte) stream.read();
                }

                // Patrol starts at the first point and moves forward.
                this.patrolIndex = 0;
                this.patrolStep = 1;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Body and overlay always share the palette, so both are set together.
     */
    public final void setPalette(int palette) {
        this.sprite.palette = palette;
        this.altSprite.palette = palette;
        this.sprite.paletteShift = 1;
        this.altSprite.paletteShift = 1;
    }

    /**
     * Works only with flag 32 and a live player. An aware creature shows frame 335, and an unaware
     * one shows 336 while `alertTimer` is under 30. In every other case `alarmed` is cleared.
     */
    private void updateAlarm() {
        if ((this.flags & 32) != 0 && Game.player != null) {
            if (this.awareness != 0) {
                if (this.bubbleSprite.frame != 335) {
                    this.bubbleSprite.setFrame(335);
                }

                this.alarmed = true;
                return;
            }

            if (this.alertTimer < 30) {
                if (this.bubbleSprite.frame != 336) {
                    this.bubbleSprite.setFrame(336);
                }

                this.alarmed = true;
                return;
            }
        }

        this.alarmed = false;
    }

    /**
     * Picks the overlay (`altSprite`) frame from the state, facing the target while aware. It only
     * resets the frame when the frame actually changes. The overlay index is wrapped into the new
     * frame count so it stays in step with the body sprite. `throwHeight` is refreshed from the
     * same animation tables and later used as the launch height of a throw.
     */
    private void updateAuxFrame() {
        int lookDir = this.lookDirection();
        int auxFrame;
        switch (this.state) {
            case 0:
            case 18:
                auxFrame = Entity2.standFrames[lookDir];
                break;
            case 2:
                auxFrame = !this.inCover ? Entity2.deathFrames[lookDir] : Entity2.deathCoverFrames[lookDir];
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 11:
                auxFrame = Entity2.runFrames[this.segmentDirection()];
                break;
            case 7:
                // A negative timer means the patrol is pausing, so the overlay stands instead of
                // running.
                auxFrame = this.stateTimer < 0 ? Entity2.standFrames[this.segmentDirection()] : Entity2.runFrames[this.segmentDirection()];
                break;
            case 9:
                auxFrame = !this.inCover ? Entity2.castFrames[lookDir] : Entity2.castCoverFrames[lookDir];
                break;
            case 10:
                auxFrame = Entity2.drownFrames[lookDir];
                break;
            case 12:
                auxFrame = !this.inCover ? Entity2.guardFrames[lookDir] : Entity2.guardCoverFrames[lookDir];
                break;
            case 13:
                auxFrame = !this.inCover ? Entity2.deathFrames[lookDir] : Entity2.deathCoverFrames[lookDir];
                break;
            case 15:
                auxFrame = Entity2.castCoverFrames[lookDir];
                break;
            case 16:
                auxFrame = Entity2.standFrames[lookDir];
                break;
            default:
                auxFrame = Entity2.standFrames[lookDir];
                break;
        }

        // Resetting the frame on every tick would restart the overlay animation, so it is only set
        // when the frame changes.
        if (auxFrame != this.altSprite.frame) {
            this.altSprite.setFrame(auxFrame);
            this.altSprite.setIndex(this.sprite.index % this.altSprite.frameCount());
            int currentDir = this.lookDirection();
            // The launch height is the y of the last cell in the group that the current death
            // frame's first cell belongs to, read from sheet 0.
            Animation anim = Game.sheets[0];
            short start = anim.spriteCells[anim.frameStarts[Entity2.deathFrames[currentDir]]];
            this.throwHeight = anim.cellY[anim.groupStarts[start + 1] - 1];
        }
    }

    /**
     * While aware of a target, the creature faces it, except in states 10 and 11 where it follows
     * its gun or path.
     */
    private int lookDirection() {
        // The target delta is passed in whole pixels here.
        if (this.awareness != 0 && this.state != 10 && this.state != 11) {
            return Game.directionOf(this.targetUnit.posX - this.posX >> 8, this.targetUnit.posY - this.posY >> 8);
        } else {
            return this.facing;
        }
    }

    /**
     * Uses the direction of the current path segment. At the last node it uses the segment just
     * walked, and with no segment at all it falls back to `lookDirection`. The step is shifted into
     * fixed point before being passed to `directionOf`.
     */
    private int segmentDirection() {
        int dx;
        int dy;
        // The segment from the current node to the next one is used while a next node exists.
        if (this.pathIndex < this.pathLength - 1) {
            dx = this.pathX[this.pathIndex + 1] - this.pathX[this.pathIndex];
            dy = this.pathY[this.pathIndex + 1] - this.pathY[this.pathIndex];
        } else {
            if (this.pathIndex <= 0) {
                return this.lookDirection();
            }

            dx = this.pathX[this.pathIndex] - this.pathX[this.pathIndex - 1];
            dy = this.pathY[this.pathIndex] - this.pathY[this.pathIndex - 1];
        }

        return Game.directionOf(dx << 8, dy << 8);
    }

    /**
     * Draws the creature and its overlays. Dead creatures (state 1) in death phase 3 only draw the
     * marker frame 297, and death phase 2 and state 17 draw nothing.
     */
    public final void draw(Painter painter) {
        // With flag 16 and a label, the label is wrapped and drawn 27 pixels above the creature,
        // using a different font in state 17.
        if ((this.flags & 16) != 0 && this.iconId != -1) {
            if (this.state != 17) {
                Images.useFont(Game.fonts[8]);
            } else {
                Images.useFont(Game.fonts[7]);
            }

            Images.loadLabel(this.iconId, Game.labelText);
            Game.labelLines = Images.wrapLabel(Game.labelText, Game.labelLines, 960, (short) 124);
            Images.drawWrapped(Game.labelText, Game.labelLines, 1, Game.labelLines[0], (this.posX >> 8) - Camera.viewX, (this.posY >> 8) - Camera.viewY - 27, 33);
            // A labelled dead creature past phase 0 draws only the marker frame and skips the
            // body.
            if (this.state == 1 && this.phase != 0) {
                this.sprite.drawGroup(painter, 297, this.posX >> 8, this.posY >> 8);
                return;
            }
        }

        if (this.state == 1 && this.phase == 3) {
            this.sprite.drawGroup(painter, 297, this.posX >> 8, this.posY >> 8);
        } else if ((this.state != 1 || this.phase != 2) && this.state != 17) {
            // While emerging, the drawing is clipped at `emergeEdgeX` on the side the creature
            // faces, leaving a 3-pixel gap. The clip is reset to the full 240x300 view at the end.
            if (this.emerging) {
                int clipX;
                int clipWidth;
                if (this.facing > 4) {
                    clipX = 0;
                    clipWidth = this.emergeEdgeX - Camera.viewX - 3;
                } else {
                    clipX = this.emergeEdgeX - Camera.viewX + 3;
                    clipWidth = 240 - (this.emergeEdgeX - Camera.viewX + 3);
                }

                painter.setClip(clipX, 0, clipWidth, 300);
            }

            int screenX = this.posX >> 8;
            int screenY = this.posY >> 8;
            // When `Game.busy` is set, each coordinate is mirrored about the view centre, giving
            // 2*screen - 120 - viewX. For example, screenX 200 with viewX 100 becomes 180.
            if (Game.busy) {
                screenX -= 120 - screenX + Camera.viewX;
                screenY -= 150 - screenY + Camera.viewY;
            }

            this.sprite.drawWithOffset(painter, screenX, screenY);
            if (this.isAuxVisible()) {
                this.altSprite.drawWithOffset(painter, screenX, screenY);
            }

            // The bubble hangs 60 pixels above the creature and is hidden once it is dead or while
            // the player is chaining it.
            if (this.canCharge() || this.alarmed) {
                if (this.state != 1 && (!Game.player.chaining || Game.player.battle.target != this)) {
                    this.bubbleSprite.drawWithOffset(painter, screenX, screenY - 60);
                }
            }

            if (Game.levelKind == 3 && this == Game.aimTarget) {
                Game.sheets[5].drawGroup(14, screenX - Camera.viewX, screenY - Camera.viewY, 0);
            }

            // With weapon type 2 the player sees marker group 14 over a creature with a clear line
            // and group 15 over a blocked one.
            if (this.isOnScreen() && Game.player != null && Game.player.state != 6 && this.state != 1 && this.state != 17) {
                if (Game.player.getWeaponType() == 2 && Game.player.canHit(this) && !Game.player.engaged && !Game.player.chaining) {
                    if (isPathClear(Game.player.posX >> 8, Game.player.posY >> 8, this.posX >> 8, this.posY >> 8, this)) {
                        Game.sheets[5].drawGroup(14, screenX - Camera.viewX, screenY - Camera.viewY, 0);
                    } else {
                        Game.sheets[5].drawGroup(15, screenX - Camera.viewX, screenY - Camera.viewY, 0);
                    }
                }
            }

            // The health bar appears in level kind 1 once health is at or below half. It is 36
            // pixels at full health, so health 30 of 100 draws a 10-pixel bar.
            if (Game.mode != Game.MODE_MENU && Game.levelKind == 1 && this.state != 1 && this.health <= this.maxHealth >> 1) {
                Game.fillTranslucent(painter, Integer.MIN_VALUE, (this.posX >> 8) - Camera.viewX - 20, (this.posY >> 8) - Camera.viewY - 55, 40, 5);
                int barWidth = 36 * this.health / this.maxHealth;
                Game.fillTranslucent(painter, -2147418368, (this.posX >> 8) - Camera.viewX - 18, (this.posY >> 8) - Camera.viewY - 54, barWidth, 3);
            }

            // This undoes the emerging clip set above, so later drawing is not cut off.
            if (this.emerging) {
                painter.setClip(0, 0, 240, 300);
            }
        }
    }

    /**
     * The overlay is hidden mid-jump, while dead, recoiling or standing down, while in cover at
     * rest, and during a charge outside its run phase.
     */
    public final boolean isAuxVisible() {
        // Checked by `draw` before drawing the overlay.
        if (this.jumping) {
            return false;
        } else {
            switch (this.state) {
                case 0:
                case 18:
                    if (this.inCover) {
                        return false;
                    }
                    break;
                case 1:
                case 14:
                case 16:
                    return false;
                case 4:
                    if (this.phase != 1) {
                        return false;
                    }
            }

            return true;
        }
    }

    public final void update() {
        // Nothing is updated or advanced in state 17.
        if (this.state == 17) {
            return;
        }

        super.update();
        // Counts down every tick, including in recoil and death.
        this.hitCooldown--;

        // The spawn clip (`emerging`, set by a spawner) lasts about 8 ticks into a state, and it ends
        // at once on death.
        if (this.emerging && ((this.stateTimer > 8 || this.state == 1))) {
            this.emerging = false;
        }

        // The indicator keeps animating while the grenade flies, and the reference is dropped as
        // soon as it lands.
        if (this.projectile != null) {
            if (this.projectile.isInFlight()) {
                this.alarmIndicator.advance();
            } else {
                this.projectile = null;
            }
        }

        // Death steps: phase 0 plays the death animation to its end, phase 1 waits 20 ticks and
        // then spawns a puff and hides the body, and later phases do nothing.
        if (this.state == 1) {
            switch (this.phase) {
                case 0:
                    if (this.sprite.isFinished()) {
                        this.phase = 1;
                        return;
                    }

                    this.sprite.advance();
                    return;
                case 1:
                    if (++this.deathTimer >= 20) {
                        Game.spawnPuff(this.posX, this.posY);
                        this.phase = 2;
                    }
                default:
                    return;
            }
        }

        // In recoil the creature slides against its facing, which `applyDamage` turned toward the
        // hit. It returns to idle when the animation ends. No targeting runs and `stateTimer` does
        // not advance during recoil.
        if (this.state == 14) {
            if (this.sprite.isFinished()) {
                this.setState(0);
            } else {
                this.posX -= Game.sinTable[this.facing];
                this.posY -= Game.cosTable[this.facing];
            }
            this.sprite.advance();
        } else {
            if (this.bubbleSprite != null) {
                this.bubbleSprite.advance();
            }

            // The player is rated first. If the player is not at level 3, each live ally is
            // tried, and the first ally at level 3 wins and stays the target. Otherwise
            // `targetUnit` is restored. The first ally rated 2 is remembered and replaces the
            // player only when the player rated 0 or 1.
            int bestAwareness = 0;
            int bestAlly = 0;
            // `prevAwareness` keeps last tick's level so that a rise to 2 or 3 can fire the alert
            // at the end of the tick.
            this.targetUnit = Game.player;
            int prevAwareness = this.awareness;
            if ((this.awareness = this.rateTarget()) != 3) {
                for (int idx = 0; idx < Game.allyCount; ++idx) {
                    // Allies in states 6 and 9 are not considered.
                    if (Game.allies[idx].state != 6 && Game.allies[idx].state != 9) {
                        Entity2 savedTarget = this.targetUnit;
                        this.targetUnit = Game.allies[idx];
                        int rating;
                        if ((rating = this.rateTarget()) == 3) {
                            this.awareness = rating;
                            break;
                        }

                        // Once `bestAwareness` is 2 the test fails, so only the first ally rated 2
                        // is kept.
                        if (bestAwareness != 2 && rating == 2) {
                            bestAwareness = rating;
                            bestAlly = idx;
                        }

                        this.targetUnit = savedTarget;
                    }
                }
            }

            if (this.targetUnit == Game.player && (this.awareness == 0 || this.awareness == 1) && bestAwareness == 2) {
                this.awareness = bestAwareness;
                this.targetUnit = Game.allies[bestAlly];
            }

            // Awareness 1 changes no state here; it only turns the creature to face the target
            // through `lookDirection`.
            switch (this.awareness) {
                case 0:
                    // Losing awareness during a chase or while firing keeps the creature facing a
                    // target within 55 pixels (14080 in fixed point). Beyond that it switches to
                    // searching (state 9).
                    if ((this.state == 5 || this.state == 2) && !this.jumping) {
                        if (MathUtil.approxDistance(this.targetUnit.posX - this.posX, this.targetUnit.posY - this.posY) < 14080) {
                            this.setFacing(Game.directionOf(this.targetUnit.posX - this.posX, this.targetUnit.posY - this.posY));
                        } else {
                            this.setState(9);
                        }
                    }

                    // Awareness dropping to 0 re-arms the one-shot cover roll.
                    this.canRollCover = true;
                    break;
                case 2:
                    // Chargers start their charge at awareness 2 or 3. `setState` ignores the call
                    // while the charge is already running.
                    if (this.canCharge()) {
                        this.setState(4);
                    } else {
                        // A throw needs flag 4, remaining throws in `data[1]`, no projectile
                        // already in flight (`projectile`), and no jump, charge, order or throw in
                        // progress.
                        boolean canThrow = this.state != 10 && this.state != 4 && !this.jumping && this.projectile == null && (this.flags & 4) != 0 && super.data[1] > 0 && this.state != 13;
                        if (canThrow) {
                            this.throwTargetX = this.targetUnit.posX;
                            this.throwTargetY = this.targetUnit.posY;
                            this.setState(13);
                            break;
                        }

                        // Without a throw the creature tries one cover roll, and otherwise chases.
                        // A chase needs flag 1 or an earlier provocation.
                        if (this.state != 13 && this.projectile == null && this.state != 10 && this.state != 11) {
                            if (!this.inCover && this.canRollCover && this.rollCoverChance()) {
                                this.tryTakeCover(this.targetUnit.posX, this.targetUnit.posY);
                            } else if ((this.flags & 1) != 0 || this.provoked) {
                                if (this.state != 10 && this.state != 11) {
                                    this.targetX = this.targetUnit.posX;
                                    this.targetY = this.targetUnit.posY;
                                    this.setState(5);
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    if (this.canCharge()) {
                        this.setState(4);
                    } else if (!this.jumping && this.state != 10 && this.state != 11 && this.state != 12 && this.state != 13 && this.state != 2) {
                        if (!this.inCover && this.canRollCover && this.rollCoverChance()) {
                            this.tryTakeCover(this.targetUnit.posX, this.targetUnit.posY);
                        } else if (this.ammo > 0) {
                            if (this.inCover) {
                                if (this.state != 16) {
                                    this.setState(15);
                                }
                            } else {
                                this.setState(18);
                            }
                        } else {
                            this.setState(12);
                        }
                    }
            }

            int lookDir;
            switch (this.state) {
                // Idle turns to face the target. A leftover origin means the creature came back
                // from a chase without reaching home, so it searches.
                case 0:
                    if ((lookDir = this.lookDirection()) != this.facing) {
                        this.setFacing(lookDir);
                    }

                    if (this.originX != -1) {
                        this.setState(9);
                    }
                    break;
                case 1:
                    return;
                case 2:
                    // The post-shot timer starts only when the overlay animation finishes. After
                    // `data[10]` more ticks the creature goes back to idle, or to state 16 in
                    // cover.
                    if (!this.fired && this.altSprite.isFinished()) {
                        this.stateTimer = 0;
                        this.fired = true;
                        this.altSprite.advance();
                    }

                    if (this.stateTimer > this.getUnitType().data[10] && this.fired) {
                        this.fired = false;
                        if (!this.inCover) {
                            this.setState(0);
                        } else {
                            this.setState(16);
                        }
                    }
                    break;
                case 4:
                    // The charge has three phases: wind-up, then running to the charge point, then
                    // the explosion. After exploding, `exploded` is set and `canCharge` is
                    // false from then on.
                    switch (this.phase) {
                        case 0:
                            if (this.sprite.isFinished()) {
                                this.phase = 1;
                                // The run to the charge point starts only after the wind-up
                                // animation ends.
                                this.computePath(this.chargeX, this.chargeY);
                                this.updateSprite();
                            }
                            break;
                        case 1:
                            if (this.stepAlongPath()) {
                                this.phase = 2;
                                this.updateSprite();
                            }
                            break;
                        case 2:
                            if (this.sprite.isFinished()) {
                                // The explosion is spawned with `values[7]` from the type, and
                                // `values[1]` names a script to start if it is positive.
                                Game.spawnExplosion(this.posX >> 8, this.posY >> 8, this.getUnitType().values[7]);
                                this.exploded = true;
                                if (super.values[1] > 0) {
                                    Game.scripts.spawnInstance(super.values[1], -1);
                                }

                                this.setState(0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // The chase ends on arrival. If the target has moved more than 100 pixels from
                    // the chase point, a new approach path is computed.
                    if (this.stepAlongPath()) {
                        this.setState(0);
                    } else if (MathUtil.approxDistance(this.targetX - this.targetUnit.posX, this.targetY - this.targetUnit.posY) >> 8 > 100) {
                        this.approach(this.targetUnit.posX, this.targetUnit.posY);
                    }
                    break;
                case 6:
                    // Home again: the origin and provocation are cleared and the spawn facing is
                    // restored.
                    if (this.stepAlongPath()) {
                        this.originX = -1;
                        this.originY = -1;
                        this.provoked = false;
                        this.setFacing(this.spawnFacing);
                        this.setState(0);
                    }
                    break;
                case 7:
                    if (this.patrolPoints != null && this.patrolPoints.length > 0 && this.stateTimer >= 0) {
                        // Patrol pauses run with a negative `stateTimer`. When it climbs back to 0
                        // the sprite switches to moving frames. A pause of 20 gives -20, and
                        // moving resumes 20 ticks later.
                        if (this.stateTimer == 0) {
                            this.updateSprite();
                        }

                        if (this.stepAlongPath()) {
                            this.stateTimer = -this.patrolPauses[this.patrolIndex];
                            this.updateSprite();
                            // The point's sound script runs only if its flag bit 1 is set and the
                            // id is positive.
                            if ((this.patrolFlags[this.patrolIndex] & 1) != 0 && this.patrolSounds[this.patrolIndex] > 0) {
                                Game.scripts.spawnInstance(this.patrolSounds[this.patrolIndex], -1);
                            }

                            this.patrolIndex += this.patrolStep;
                            // At either end the index is clamped to the end point and the step is
                            // reversed, and the next path is computed to the point just reached.
                            // With three points the targets run 0, 1, 2, 2, 1, 0, 0, 1 and so on.
                            if (this.patrolStep > 0) {
                                if (this.patrolIndex < this.patrolPoints.length >> 1) {
                                    this.computePath(this.patrolPoints[2 * this.patrolIndex], this.patrolPoints[2 * this.patrolIndex + 1]);
                                } else {
                                    this.patrolIndex = (this.patrolPoints.length >> 1) - 1;
                                    this.patrolStep = -this.patrolStep;
                                    this.computePath(this.patrolPoints[2 * this.patrolIndex], this.patrolPoints[2 * this.patrolIndex + 1]);
                                }
                            } else {
                                if (this.patrolIndex > -1) {
                                    this.computePath(this.patrolPoints[2 * this.patrolIndex], this.patrolPoints[2 * this.patrolIndex + 1]);
                                } else {
                                    this.patrolIndex = 0;
                                    this.patrolStep = -this.patrolStep;
                                    this.computePath(this.patrolPoints[2 * this.patrolIndex], this.patrolPoints[2 * this.patrolIndex + 1]);
                                }
                            }
                        }
                    }
                    break;
                case 8:
                    // An ordered move ends in a search at the destination.
                    if (this.stepAlongPath()) {
                        this.setState(9);
                    }
                    break;
                case 9:
                    // The search turns one step clockwise every 6 ticks. After 48 ticks there is a
                    // half chance, in level kind 1, of taking cover at a nearby spot; otherwise the
                    // creature walks back to its origin.
                    if (this.stateTimer > 48) {
                        if (Game.levelKind == 1 && MathUtil.nextRandom() % 2 == 0) {
                            int tile;
                            if ((tile = Game.findCoverSpot(this.posX, this.posY, this.targetUnit.posX, this.targetUnit.posY)) != -1) {
                                this.originX = -1;
                                this.originY = -1;
                                this.provoked = false;
                                // `findCoverSpot` packs the tile x in the low byte and the tile
                                // y from bit 16 up. For example, 0x00030005 is tile (5, 3).
                                this.targetX = Settings.cellWidth * (tile & 255) << 8;
                                this.targetY = Settings.cellHeight * (tile >> 16) << 8;
                                this.setState(11);
                                break;
                            }
                        }

                        this.setState(6);
                    } else if (this.stateTimer % 6 == 0) {
                        // `stateTimer` starts at 0, so the first turn happens on the first tick of
                        // the search.
                        this.setFacing((this.facing + 1) % 8);
                    }
                    break;
                case 10:
                    // While on an order, the creature rides along with the gun's position
                    // and facing. It gives up when it is aware of a target the gun can no
                    // longer attack.
                    if (this.awareness != 0 && this.awareness != 1 && !this.gun.findTarget()) {
                        this.gun = null;
                        this.setState(0);
                    } else {
                        this.posX = this.gun.getSeatX();
                        this.posY = this.gun.getSeatY();
                        this.setFacing(this.gun.facing);
                    }
                    break;
                case 11:
                    // The order walk continues only while the gun is in state 0. On
                    // arrival the creature takes up the order (state 10).
                    if (this.gun == null || this.gun.state == 0) {
                        if (this.stepAlongPath()) {
                            if (this.gun != null) {
                                this.setState(10);
                            } else {
                                this.setState(0);
                                if (this.targetUnit != null) {
                                    this.setFacing(Game.directionOf(this.targetUnit.posX - this.posX, this.targetUnit.posY - this.posY));
                                }
                            }
                        }
                        break;
                    }

                    this.setState(0);
                    break;
                case 12:
                    // Reloading refills `ammo` when the overlay animation finishes.
                    if (this.altSprite.isFinished()) {
                        this.ammo = this.getUnitType().data[8];
                        this.setState(0);
                    }
                    break;
                case 13:
                    if (this.altSprite.isFinished()) {
                        // The throw launches `throwHeight` pixels above the ground, and the
                        // projectile is kept in `projectile` until it ends.
                        this.projectile = Game.addGrenade(this.posX, this.posY, this.throwTargetX, this.throwTargetY, -(this.throwHeight << 8), this.facing, 1);
                        super.data[1]--;
                        this.setState(0);
                    }

                    this.alarmIndicator.advance();
                    break;
                case 15:
                    // Aiming from cover lasts 20 ticks before firing.
                    if (this.stateTimer > 20) {
                        this.setState(2);
                    }
                    break;
                case 16:
                    // Standing down in cover after a shot lasts 40 ticks before going back to
                    // idle.
                    if (this.stateTimer > 40) {
                        this.setState(0);
                    }
                    break;
                case 18:
                    // Aiming in the open waits `data[11]` ticks before firing.
                    if (this.stateTimer > this.getUnitType().data[11]) {
                        this.setState(2);
                    }
            }

            // The overlay is re-chosen every tick because `lookDirection` follows a moving target.
            this.updateAuxFrame();
            this.sprite.advance();
            // In state 10 the overlay only animates while the gun is in state 2.
            if (this.state != 10 || this.gun.state == 2) {
                this.altSprite.advance();
            }

            // Becoming aware at level 2 or 3 fires a `alertArea` call toward the target with half
            // of `values[6]`.
            if (prevAwareness != this.awareness && this.awareness != 0 && this.awareness != 1) {
                Game.alertArea(this.posX >> 8, this.posY >> 8, this.targetUnit.posX >> 8, this.targetUnit.posY >> 8, this.getUnitType().values[6] >> 1);
            }

            // The timer advances after the state logic, so a state entered on this tick reads 1 on
            // its next update.
            ++this.stateTimer;
        }
    }

    /**
     * Rejects spots within 100 pixels (25600 in fixed point) of the player or any ally.
     */
    public static boolean isSpotFree(int x, int y) {
        if (Game.player != null) {
            if (MathUtil.approxDistance(x - Game.player.posX, y - Game.player.posY) < 25600) {
                return false;
            }
        }

        for (int idx = 0; idx < Game.allyCount; ++idx) {
            if (MathUtil.approxDistance(x - Game.allies[idx].posX, y - Game.allies[idx].posY) < 25600) {
                return false;
            }
        }

        return true;
    }

    /**
     * Asks `findCoverSpot` for a tile near the threat at (x, y). The spot is used only if no
     * player or ally is within 100 pixels and the threat is within `values[3]` pixels of it. The
     * creature then walks there in state 11 with no gun. Returns whether that move started.
     */
    public final boolean tryTakeCover(int x, int y) {
        int tile;
        if ((tile = Game.findCoverSpot(this.posX, this.posY, x, y)) != -1) {
            int spotX = Settings.cellWidth * (tile & 0xFF) << 8;
            int spotY = Settings.cellHeight * (tile >> 16) << 8;
            if (isSpotFree(spotX, spotY)) {
                if (MathUtil.approxDistance(x - spotX, y - spotY) <= this.getUnitType().values[3] << 8) {
                    this.targetX = spotX;
                    this.targetY = spotY;
                    this.setState(11);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * `canRollCover` is cleared before rolling, so each re-arm gets one roll, succeeding with
     * `data[2]` percent chance.
     */
    private boolean rollCoverChance() {
        this.canRollCover = false;
        if (MathUtil.nextRandom() % 100 < super.data[2]) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean shotMisses(int distance) {
        // The draw bound is 100 minus half of `values[3]` less the pixel distance, and the shot
        // misses when the draw exceeds `data[0]`. For example, with `values[3]` of 80 at 40 pixels
        // the bound is 80, and with `data[0]` of 60 any draw above 60 misses.
        if (MathUtil.nextRandomBelow(100 - (this.getUnitType().values[3] - (distance >> 8) >> 1)) > super.data[0]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false if line kind 0 is blocked. If only kind 1 is blocked, `other` is also treated
     * as blocked while it is in cover and not recoiling, firing or in state 15.
     */
    public static boolean isPathClear(int x1, int y1, int x2, int y2, Creature2 other) {
        boolean blockedA = Game.isLineBlocked(x1, y1, x2, y2, 0);
        boolean blockedB = Game.isLineBlocked(x1, y1, x2, y2, 1);
        if (!blockedA && !blockedB) {
            return true;
        } else if (blockedA) {
            return false;
        } else {
            // Kind 1 blocks only a creature that is in cover and not exposed by recoil, a shot
            // already fired, or aiming in state 15.
            if (other.state != 14 && (other.state != 2 || !other.fired) && other.state != 15
                    && other.inCover) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Sets the body frame for the state and facing, then refreshes the overlay. It must run after
     * any change of state, facing, `inCover` or `jumping`.
     */
    private void updateSprite() {
        switch (this.state) {
            case 0:
            case 18:
                if (!this.inCover) {
                    this.sprite.setFrame(Entity2.idleFrames[this.facing]);
                } else {
                    this.sprite.setFrame(Entity2.coverIdleFrames[this.facing]);
                }
                break;
            case 2:
            case 9:
            case 13:
                if (!this.inCover) {
                    this.sprite.setFrame(Entity2.walkFrames2[this.facing]);
                } else {
                    this.sprite.setFrame(Entity2.coverFrames[this.facing]);
                }
                break;
            case 4:
                // During a charge the wind-up, running and explosion phases each have their own
                // frame table. Running uses the jump frames while jumping.
                switch (this.phase) {
                    case 0:
                        this.sprite.setFrame(windUpFrames[this.facing]);
                        break;
                    case 1:
                        if (this.jumping) {
                            this.sprite.setFrame(Entity2.walkFrames[this.facing]);
                        } else {
                            this.sprite.setFrame(Entity2.moveFrames[this.facing]);
                        }
                        break;
                    case 2:
                        this.sprite.setFrame(explodeFrames[this.facing]);
                }
                break;
            case 5:
            case 6:
            case 8:
            case 11:
                if (this.jumping) {
                    this.sprite.setFrame(Entity2.walkFrames[this.facing]);
                } else {
                    this.sprite.setFrame(Entity2.moveFrames[this.facing]);
                }
                break;
            case 7:
                if (this.jumping) {
                    this.sprite.setFrame(Entity2.walkFrames[this.facing]);
                } else if (this.stateTimer < 0) {
                    this.sprite.setFrame(Entity2.idleFrames[this.facing]);
                } else {
                    this.sprite.setFrame(Entity2.moveFrames[this.facing]);
                }
                break;
            case 10:
                this.sprite.setFrame(Entity2.walkFrames2[this.facing]);
                break;
            case 12:
                if (!this.inCover) {
                    this.sprite.setFrame(Entity2.walkFrames2[this.facing]);
                } else {
                    this.sprite.setFrame(Entity2.coverFrames[this.facing]);
                }
                break;
            case 14:
                this.sprite.setFrame(recoilFrames[this.facing]);
                break;
            case 15:
                this.sprite.setFrame(Entity2.coverFrames[this.facing]);
                break;
            case 16:
                this.sprite.setFrame(Entity2.coverIdleFrames[this.facing]);
        }

        this.updateAuxFrame();
    }

    /**
     * Moves one tick along the path and returns true once the last node is reached, clearing the
     * path. While `jumping`, the jump animation runs instead and false is returned.
     */
    private boolean stepAlongPath() {
        if (this.jumping) {
            this.stepJump();
            return false;
        } else if (this.pathIndex >= this.pathLength - 1) {
            this.pathIndex = 0;
            this.pathLength = 0;
            return true;
        } else {
            // A next tile of cell type 1 starts a jump, and the first later tile of cell type 15
            // on the path becomes the landing spot.
            if (Settings.getCell(this.pathY[this.pathIndex + 1] * Settings.gridCols + this.pathX[this.pathIndex + 1]) == 1) {
                // next tile needs a jump: look for the landing tile further along the path
                for (int i = this.pathIndex + 2; i < this.pathLength; ++i) {
                    if (Settings.getCell(this.pathY[i] * Settings.gridCols + this.pathX[i]) == 15) {
                        this.landingX = this.pathX[i] * Settings.cellWidth << 8;
                        this.landingY = this.pathY[i] * Settings.cellHeight << 8;
                        this.landingIndex = i;
                        this.jumping = true;
                        this.setFacing(this.segmentDirection());
                        this.updateSprite();
                        this.stepJump();
                        if (Game.player != null && Game.player.battle != null && Game.player.battle.target == this) {
                            Game.player.battle.resetRange();
                        }

                        return false;
                    }
                }

                // With no landing tile on the path, the move is reported as arrived.
                this.jumping = false;
                return true;
            } else if (this.isCaughtByPlayer()) {
                return false;
            } else {
                int dx = this.pathX[this.pathIndex + 1] - this.pathX[this.pathIndex];
                int dy = this.pathY[this.pathIndex + 1] - this.pathY[this.pathIndex];
                this.setFacing(this.segmentDirection());
                byte speed = this.getUnitType().data[9];
                // Diagonal steps move each axis by `speed * 179` instead of `speed << 8`. At speed
                // 2 that is 358 instead of 512 per axis.
                if (dx * dy != 0) {
                    this.posX += dx * speed * 179;
                    this.posY += dy * speed * 179;
                } else {
                    this.posX += dx * speed << 8;
                    this.posY += dy * speed << 8;
                }

                // The node advances once the position passes the next node's pixel position along
                // the first moving axis in the order x, then y.
                if (dx > 0 && this.posX >> 8 > this.pathX[this.pathIndex + 1] * Settings.cellWidth) {
                    ++this.pathIndex;
                } else if (dx < 0 && this.posX >> 8 < this.pathX[this.pathIndex + 1] * Settings.cellWidth) {
                    ++this.pathIndex;
                } else if (dy > 0 && this.posY >> 8 > this.pathY[this.pathIndex + 1] * Settings.cellHeight) {
                    ++this.pathIndex;
                } else if (dy < 0 && this.posY >> 8 < this.pathY[this.pathIndex + 1] * Settings.cellHeight) {
                    ++this.pathIndex;
                }

                // Cover is re-checked after every step from the new position and facing.
                this.setInCover(Game.isCoverAhead(this.posX >> 8, this.posY >> 8, this.facing, this.inCover));
                return false;
            }
        }
    }

    /**
     * Each tick of a jump lets the animation run. The first four frames stay in place. After that
     * each frame closes the gap to the landing point by one over the frames left, so with 8 frames
     * at index 5 half the gap is covered. When the animation finishes the creature is placed on
     * the landing point and the path resumes from the landing node.
     */
    private void stepJump() {
        if (this.sprite.isFinished()) {
            this.setInCover(false);
            // A creature killed in mid-air dies here, once the jump animation has finished.
            if (this.diesOnLanding) {
                this.setState(1);
                return;
            }

            this.posX = this.landingX;
            this.posY = this.landingY;
            this.pathIndex = this.landingIndex;
            this.jumping = false;
            this.updateSprite();
            if (Game.player != null && Game.player.battle != null && Game.player.battle.target == this) {
                Game.player.battle.resetRange();
                return;
            }
        } else if (this.sprite.index > 3) {
            int remaining;
            if ((remaining = this.sprite.frameCount() - this.sprite.index - 1) > 0) {
                this.posX += (this.landingX - this.posX) / remaining;
                this.posY += (this.landingY - this.posY) / remaining;
            } else {
                this.posX = this.landingX;
                this.posY = this.landingY;
            }
        }

    }

    /**
     * Takes pixel coordinates and converts both ends to tiles. The node count that
     * `AStarSearch.findPath` returns becomes the path length, using the cell costs 15 and 1 and
     * the 96-node buffers.
     */
    private void computePath(int tx, int ty) {
        int[] costs = new int[]{15, 1};
        this.pathLength = AStarSearch.findPath((this.posX >> 8) / Settings.cellWidth, (this.posY >> 8) / Settings.cellHeight, tx / Settings.cellWidth, ty / Settings.cellHeight, this.pathX, this.pathY, costs);
        this.pathIndex = 0;
    }

    /**
     * Picks a point beside (x, y) instead of (x, y) itself. The offset is at right angles to the
     * line from there to the creature, and its length is `values[3]` pixels times a random jitter
     * from -3 to 3, divided by 3. A jitter of 0 aims straight at the point. The distance is at
     * least 1, which prevents a division by zero.
     */
    private void approach(int x, int y) {
        int dx = this.posX - x;
        int dy = this.posY - y;
        int dist = Math.max(1, MathUtil.approxDistance(dx, dy));
        int jitter = MathUtil.nextRandomRange(-3, 3);
        this.targetX = x + (dy * (this.getUnitType().values[3] << 8) * jitter / (dist * 3));
        this.targetY = y - (dx * (this.getUnitType().values[3] << 8) * jitter / (dist * 3));
        this.computePath(this.targetX >> 8, this.targetY >> 8);
    }

    /**
     * Does nothing for the same state or once dead (state 1). `stateTimer`, the `jumping` flag and
     * sprite flag bit 2048 are reset before the new state's setup runs.
     */
    public final void setState(int newState) {
        if (this.state != newState && this.state != 1) {
            this.stateTimer = 0;
            // `updateAlarm` runs before the new state is stored, so it sees the old state's
            // awareness.
            this.updateAlarm();
            this.jumping = false;
            this.sprite.flags &= -2049;

            switch (this.state) {
                // Leaving state 17 restores the spawn facing.
                case 17:
                    this.setFacing(this.spawnFacing);
                    break;
                default:
                    break;
            }

            switch (newState) {
                case 0:
                    // With flag 2, idling becomes patrolling.
                    if ((this.flags & 2) != 0) {
                        newState = 7;
                    }
                    break;
                case 1:
                    this.sprite.flags |= 2048;
                    // The death frames depend on the killer. A power shot uses its own table.
                    // Debug mode, or a battle in mode 1, uses the cover rag frames, and debug mode
                    // is cleared after one use.
                    if (!Entity2.debugMode && this.targetUnit.battle.mode != 1) {
                        if (this.targetUnit.powerShot) {
                            this.sprite.setFrame(powerShotDeathFrames[this.facing]);
                        } else {
                            this.sprite.setFrame(Entity2.ragFrames[this.facing]);
                        }
                    } else {
                        Entity2.debugMode = false;
                        this.sprite.setFrame(Entity2.ragCoverFrames[this.facing]);
                    }

                    this.phase = 0;
                    // `values[0]` holds the script to spawn on death, with -1 meaning none.
                    if (super.values[0] != -1) {
                        Game.scripts.spawnInstance(super.values[0], -1);
                    }
                    break;
                case 2:
                    // In level kind 2, firing turns into idling.
                    if (Game.levelKind == 2) {
                        newState = 0;
                        break;
                    }

                    this.fired = false;
                    --this.ammo;
                    // The shot sound plays only inside a 480x600 area that extends 120 and 150
                    // pixels before the view origin.
                    if (MathUtil.pointInRect(this.posX >> 8, this.posY >> 8, Camera.viewX - 120, Camera.viewY - 150, 480, 600)) {
                        Game.playSound(19);
                    }

                    // On a missed roll the shot is dropped and no damage is dealt. The random
                    // generator still advances four times, so the sequence stays in step.
                    if (this.shotMisses(MathUtil.approxDistance(this.posX - this.targetUnit.posX, this.posY - this.targetUnit.posY))) {
                        // results are unused; only the random generator advances
                        MathUtil.nextRandomRange(15, 25);
                        MathUtil.nextRandomBelow(2);
                        MathUtil.nextRandomRange(15, 25);
                        MathUtil.nextRandomBelow(2);
                        break;
                    }

                    boolean blocked = false;
                    // Cover next to the target can stop the shot before the line check.
                    if (this.targetUnit.inCover && this.targetUnit.state != 2 && this.targetUnit.state != 7) {
                        blocked = Game.isShotCovered(this.targetUnit.posX >> 8, this.targetUnit.posY >> 8, this.posX >> 8, this.posY >> 8, true);
                    }

                    if (!blocked && !Game.isPathBlocked(this.posX >> 8, this.posY >> 8, this.targetUnit.posX >> 8, this.targetUnit.posY >> 8)) {
                        // A hit effect is added only when the damage changed health. It sits at
                        // the y offset of the target weapon animator's current cell.
                        int prevHealth = this.targetUnit.health;
                        this.targetUnit.takeDamage(this.getUnitType().data[7], this.posX, this.posY);
                        if (this.targetUnit.health != prevHealth) {
                            Animation anim = Game.sheets[this.targetUnit.weaponAnimator.animId];
                            short start = anim.spriteCells[anim.frameStarts[this.targetUnit.weaponAnimator.frame]];
                            short offsetY = anim.cellY[anim.groupStarts[start] + 1];
                            Game.addOneShot(this.targetUnit.posX, this.targetUnit.posY + (offsetY << 8), 8, 16);
                        }
                    }
                    break;
                case 4:
                    // The bubble switches to frame 335 for the charge, and the start point is
                    // remembered as the origin to return to.
                    this.bubbleSprite.setFrame(335);
                    if (this.originX == -1) {
                        this.originX = this.posX;
                        this.originY = this.posY;
                    }

                    this.phase = 0;
                    break;
                case 5:
                case 8:
                    // The origin is set only by the first move away from home, so chained chases
                    // still return to the spawn area.
                    if (this.originX == -1) {
                        this.originX = this.posX;
                        this.originY = this.posY;
                    }

                    this.provoked = true;
                    this.approach(this.targetX, this.targetY);
                    break;
                case 6:
                    // With no origin there is nowhere to return to, so the creature idles instead.
                    if (this.originX != -1) {
                        this.computePath(this.originX >> 8, this.originY >> 8);
                    } else {
                        newState = 0;
                    }
                    break;
                case 7:
                    // A patrol starts by walking to the first point. With no points the state is
                    // entered but never moves.
                    if (this.patrolPoints != null) {
                        this.computePath(this.patrolPoints[0], this.patrolPoints[1]);
                    }
                    break;
                case 15:
                case 16:
                    // These cover states change how exposed the creature is, so a battle aimed at
                    // it recalculates its range.
                    if (Game.player != null && Game.player.battle != null && Game.player.battle.target == this) {
                        Game.player.battle.resetRange();
                    }
                    // falls through
                case 9:
                    this.stateTimer = 0;
                    break;
                case 10:
                    // The gun is told that the creature has arrived as its gunner.
                    this.gun.acceptGunner();
                    break;
                case 11:
                    this.computePath(this.targetX >> 8, this.targetY >> 8);
                    break;
                case 13:
                    this.alarmIndicator.setFrame(1);
                    break;
                case 14:
                    this.hitCooldown = 10;
                    break;
                default:
                    break;
            }

            // Leaving state 19 ends in death phase 3, whatever state was asked for. That phase
            // draws only the marker and skips the frame refresh.
            if (this.state != 19) {
                this.state = newState;
                this.updateSprite();
            } else {
                this.state = 1;
                this.phase = 3;
            }

            // Objective states are only updated for a real death, not for phase 3.
            if (this.state == 1 && this.phase != 3) {
                Game.checkObjectives(1);
            }
        }
    }

    /**
     * The frames are refreshed only when the facing actually changes.
     */
    public final void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }

        this.facing = facing;
        this.updateSprite();
    }

    /**
     * Looked up on every call, so it reflects `typeId` as it stands now.
     */
    public final Sprite getUnitType() {
        return Game.enemyTypes[this.typeId];
    }

    /**
     * The creature turns toward the hit unless it is mid-jump. The first hit from full health in
     * level kind 1 calls `alertArea` with full `values[6]`, or with half if that hit also kills.
     */
    public final void applyDamage(int damage, int x, int y) {
        int oldHealth = this.health;
        if (!this.jumping) {
            this.setFacing(Game.directionOf(x - this.posX, y - this.posY));
        }

        this.health -= damage;
        if (this.health <= 0) {
            if (Game.levelKind == 1 && oldHealth == this.maxHealth) {
                Game.alertArea(this.posX >> 8, this.posY >> 8, this.targetUnit.posX >> 8, this.targetUnit.posY >> 8, this.getUnitType().values[6] >> 1);
            }

            // A creature killed mid-jump keeps jumping, and `stepJump` sets the death state on
            // landing.
            if (this.jumping) {
                this.diesOnLanding = true;
                return;
            }

            this.setState(1);
        } else {
            // This alert needs a non-null target, unlike the alert on a killing hit above.
            if (oldHealth == this.maxHealth && this.targetUnit != null && Game.levelKind == 1) {
                Game.alertArea(this.posX >> 8, this.posY >> 8, this.targetUnit.posX >> 8, this.targetUnit.posY >> 8, this.getUnitType().values[6]);
            }

            // Any surviving hit provokes the creature, so it will chase without flag 1, and
            // re-arms the cover roll.
            this.provoked = true;
            this.canRollCover = true;
            // Recoil needs real damage, no jump in progress and an expired `hitCooldown`.
            if (damage > 0 && !this.jumping && this.hitCooldown <= 0) {
                this.setState(14);
            }

            // An attacker hit while its target is not firing a power shot starts its charge.
            if (this.targetUnit != null && !this.targetUnit.powerShot && this.canCharge()) {
                this.setState(4);
            }
        }

    }

    /**
     * The visible area is 240x300 in level kind 1 and 480x600 otherwise.
     */
    public final boolean isOnScreen() {
        int dx = (this.posX >> 8) - Camera.viewX;
        int dy = (this.posY >> 8) - Camera.viewY;
        if (Game.levelKind == 1) {
            if (dx >= 0 && dx <= 240 && dy >= 0 && dy <= 300) {
                return true;
            } else {
                return false;
            }
        } else {
            if (dx >= 0 && dx <= 480 && dy >= 0 && dy <= 600) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Changes the body frame and, when the player's battle targets this creature, its range.
     * Repeated calls with the same value do nothing.
     */
    public final void setInCover(boolean inCover) {
        if (this.inCover != inCover) {
            this.inCover = inCover;
            // `hideLevel` is halved when taking cover and doubled when leaving it.
            this.hideLevel = this.inCover ? this.hideLevel >> 1 : this.hideLevel << 1;
            this.updateSprite();
            if (Game.player != null && Game.player.battle != null && Game.player.battle.target == this) {
                Game.player.battle.resetRange();
            }
        }

    }

    /**
     * The last attacker is remembered at levels 2 and 3 and forgotten when it drops to 0. A
     * remembered attacker stays trackable off screen and ignores the facing and cover checks.
     */
    private void updateLastAttacker(int level) {
        if (this.targetUnit == this.lastAttacker && level == 0) {
            this.lastAttacker = null;
        } else {
            if (this.targetUnit != this.lastAttacker) {
                if (level == 3 || level == 2) {
                    this.lastAttacker = this.targetUnit;
                }
            }

        }
    }

    // true when the point is within attack range and roughly in front of the creature
    private boolean inAttackRange(int x, int y, int dist) {
        if (dist > this.getUnitType().values[4]) {
            return false;
        } else {
            // The direction is compared in 16 steps, and `facing << 1` converts the 8-way facing
            // to that scale. A difference of up to 2 either way round the circle is about ±45°.
            if (Math.abs((Game.directionOf16(x - this.posX, y - this.posY) - (this.facing << 1) + 24) % 16 - 8) <= 2) {
                return true;
            } else {
                return false;
            }
        }
    }

    // true while the player is engaged with this creature
    private boolean isCaughtByPlayer() {
        if (Game.player == null || Game.player.state != 2 || !Game.player.engaged || Game.player.battle.target != this) {
            return false;
        } else {
            return true;
        }
    }

    // rates the current target: 0 ignored, 1 noticed, 2 within reach, 3 close enough to strike
    private int rateTarget() {
        // Level kind 2 always rates 0. Targets in states 6, 13 or 15 are ignored. Any other target
        // must be on screen unless it is the remembered attacker.
        if (Game.levelKind != 2 && this.targetUnit != null && this.targetUnit.state != 6 && this.targetUnit.state != 13 && this.targetUnit.state != 15 && (this.isOnScreen() || this.targetUnit == this.lastAttacker)) {
            // The distance is measured in pixels, the same unit as the range values of the type.
            int dist = MathUtil.approxDistance(this.posX - this.targetUnit.posX >> 8, this.posY - this.targetUnit.posY >> 8);
            // In level kind 3 distances count double, which halves every range.
            if (Game.levelKind == 3) {
                dist <<= 1;
            }

            if (dist > this.getUnitType().values[5]) {
                this.updateLastAttacker(0);
                return 0;
            } else {
                // From 50 pixels outward a target outside the front arc goes unnoticed, unless it
                // is the remembered attacker. Inside 50 pixels the facing does not matter.
                if (dist >= 50 && !this.inAttackRange(this.targetUnit.posX, this.targetUnit.posY, dist) && this.targetUnit != this.lastAttacker) {
                    this.alertTimer = 30;
                    this.updateLastAttacker(0);
                    this.updateAlarm();
                    return 0;
                }

                if (this.isCaughtByPlayer()) {
                    this.alertTimer = 30;
                    this.updateLastAttacker(0);
                    this.updateAlarm();
                    return 0;
                }

                // While `alertTimer` is positive, a target outside attack range is ignored for one
                // more tick and the timer drops.
                if (!this.inAttackRange(this.targetUnit.posX, this.targetUnit.posY, dist) && this.alertTimer > 0) {
                    --this.alertTimer;
                    this.updateLastAttacker(0);
                    this.updateAlarm();
                    return 0;
                }

                boolean visible = Game.canSee(this.posX >> 8, this.posY >> 8, this.targetUnit.posX >> 8, this.targetUnit.posY >> 8);
                // A visible target is treated as hidden when it is in cover, not in its state 2,
                // and `isShotCovered` reports its cover blocking the line. A remembered attacker
                // is never shielded this way.
                boolean shielded = visible && this.targetUnit.inCover && this.targetUnit.state != 2
                        && Game.isShotCovered(this.targetUnit.posX >> 8, this.targetUnit.posY >> 8, this.posX >> 8, this.posY >> 8, false)
                        && this.targetUnit != this.lastAttacker;
                boolean exposed = visible && !shielded;

                // The bands are checked in order `values[3]`, `values[4]`, `values[5]`, so the
                // first range that holds wins. With 60, 120 and 200, an exposed target at 100
                // pixels rates 2.
                if (dist <= this.getUnitType().values[3] && exposed) {
                    this.updateLastAttacker(3);
                    return 3;
                }

                // Level 2 also holds, without a clear line, for the remembered attacker while
                // chasing it.
                if (dist <= this.getUnitType().values[4] && (exposed || this.state == 5 && this.targetUnit == this.lastAttacker)) {
                    this.updateLastAttacker(2);
                    return 2;
                }

                if (dist <= this.getUnitType().values[5] && exposed) {
                    this.updateLastAttacker(1);
                    return 1;
                }

                this.updateLastAttacker(0);
                return 0;
            }
        } else {
            this.updateLastAttacker(0);
            return 0;
        }
    }

    /**
     * Ignored unless the creature is idle, patrolling or searching. The pixel point becomes the
     * fixed-point target, and the walk ends in a search.
     */
    public final void orderMove(int x, int y) {
        if (this.state == 0 || this.state == 7 || this.state == 9) {
            this.targetX = x << 8;
            this.targetY = y << 8;
            this.setState(8);
        }

    }

    /**
     * The current position is saved as the origin to come back to. The creature walks to the gun
     * seat in state 11 and then mans the gun in state 10.
     */
    public final void orderTo(Hunter gun) {
        this.originX = this.posX;
        this.originY = this.posY;
        this.targetX = gun.getSeatX();
        this.targetY = gun.getSeatY();
        this.gun = gun;
        this.setState(11);
    }
}
