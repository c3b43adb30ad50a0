/*
 * Runs one controllable unit as a per-tick state machine. update() counts down timers, ends
 * chains, regenerates health, finds a nearby emplacement and advances both animation layers. It
 * then dispatches on state to idle, walk, fire, reload, charge, follow a path, die, jump, ride a
 * gun, creep in cover, use an emplacement or plant a bomb. setState runs exit actions for the old
 * state and entry actions for the new one, then resetAnimation picks the body frame and
 * refreshFrame picks the weapon frame and muzzle offset. load fills stats and up to three weapon
 * slots and writes speeds into battle, so battle must already be set. Shots and damage queue short
 * messages into a 16-entry ring that tickMessages plays and draw shows.
 */
package unnamed;

/**
 * Positions are fixed point with 8 fractional bits: posX >> 8 is a pixel, and a pixel radius is
 * shifted left by 8 before it is compared with a distance between positions.
 */
public class Entity2 extends Sprite {
    /**
     * Directions run 0..7 and index every per-direction frame table, so 8 is free to mean no
     * direction. heldDirection and findFreeDirection return it when nothing applies.
     */
    static final int DIR_NONE = 8;

    /**
     * Multiplier for the sin/cos table entries that make a fixed-point step. State 1, state 10 and
     * walkPath halve it while inCover.
     */
    public int stepSize;
    /**
     * Index 0..7 into the frame tables. (facing + 4) % 8 is used as the opposite direction, and
     * facing << 1 as the matching 16-direction index.
     */
    public int facing;
    public int health;
    public int maxHealth;
    /**
     * Amount added to health on every healInterval-th tick, capped at maxHealth.
     */
    public int healRate;
    /**
     * Modulus for the regeneration check in update, so it must be nonzero or tickCount %
     * healInterval throws.
     */
    public int healInterval;
    /**
     * Incremented once per update and never reset. lastAttackTick and the regeneration check both
     * measure against it.
     */
    public int tickCount;
    /**
     * tickCount at the last attack(). State 2 refires only when exactly 3 ticks have passed since
     * then.
     */
    private int lastAttackTick;
    /**
     * Set to 5 by takeDamage and counted down in update. While it is above 0, draw shows the
     * hit-direction effect for the player.
     */
    private int hitTimer;
    // direction the last hit came from
    private int hitDirection;
    // blinks the health bar background while counting down
    public int flinchTimer;
    /**
     * Ticks spent chaining. update clears chaining once this passes 25.
     */
    private int chainTicks;
    /**
     * Body layer. It advances every tick, and the end of its animation ends the timed states 2, 4,
     * 6, 7 and 14 to 16.
     */
    public SpriteState animator = new SpriteState();
    /**
     * Weapon layer. It shares the body's animation id and palette but gets its own frame from
     * refreshFrame and is frozen in states 4, 6 and 13.
     */
    public SpriteState weaponAnimator = new SpriteState();
    // palettes chosen by the current weapon type
    public int basePalette;
    /**
     * Read as signed bytes in load. selectSlot picks one of these palettes when the level flag or
     * the weapon type matches, and falls back to basePalette.
     */
    private int type1Palette;
    private int levelFlagPalette;
    private int type2Palette;
    /**
     * Aiming companion. It gives the aim direction, the aim point (posX/posY) used as the shot
     * end, the current target and the damage multiplier, and load writes four speeds into it.
     */
    public Chaser battle;
    /**
     * Creature under a takedown in state 2, or the creature picked from the emplacement in state
     * 13. Clearing it ends that action.
     */
    public Creature2 target;
    /**
     * Halves the step and swaps in the cover frame sets. It changes through setInCover, except
     * that entering state 5 clears it directly.
     */
    boolean inCover;
    /**
     * Set by the state 2 refire for weapon type 0. While set, the weapon layer runs up to four
     * extra frames a tick and attack uses data[2] as damage. Leaving state 2 clears it.
     */
    boolean powerShot;
    /**
     * Set only by takeDamageNoSource. It makes state 6 use ragCoverFrames instead of ragFrames.
     */
    private boolean hazardDeath;
    /**
     * Set when lethal damage lands during a jump (state 7). The jump then ends in state 6 instead
     * of landing at the goal.
     */
    boolean pendingDeath;
    /**
     * Close-range takedown flag. update clears it on every tick outside state 2 and may re-arm it
     * in the same tick when the aim target is within 40 pixels.
     */
    boolean engaged;
    /**
     * Set when a finished takedown finds another creature within 70 pixels. It lets a tap or key
     * continue the chain until update ends it.
     */
    boolean chaining;
    /**
     * One-shot request, honoured on the next update, to clear chaining and chainTicks.
     */
    private boolean chainReset;
    /**
     * Weapon slots as three parallel arrays indexed by currentSlot: the item type, total
     * ammunition left, and shots loaded now. There are 5 entries, but load fills at most 3.
     */
    public Sprite[] slotTypes;
    public short[] reserves;
    public byte[] loaded;
    /**
     * Number of filled slots, packed from index 0. nextSlot takes currentSlot modulo this value,
     * so it must be above 0.
     */
    public int slotCount;
    public int currentSlot;
    /**
     * Nodes in pathX/pathY, which hold grid cells and have room for 96. pathIndex is the node the
     * unit is leaving.
     */
    public int pathLength;
    public int pathIndex;
    private short[] pathX;
    private short[] pathY;
    /**
     * Phase of the state 4 charge: 0 plays chargeFrames, 1 holds attackFrames, and 2 replays
     * chargeFrames until they finish and the state ends.
     */
    private byte chargeStage;
    /**
     * Jump landing point in fixed point, set by state 1 or walkPath before entering state 7.
     */
    public int goalX;
    public int goalY;
    public static boolean debugMode = false;
    /**
     * Gun this unit can ride in state 8. It stays attached until it returns to state 0 with the
     * player away from its seat.
     */
    public Hunter gun;
    /**
     * First emplacement found in range by update. It is not refreshed during states 13 to 15, and
     * both state 13 and leaving state 13 dereference it.
     */
    private Creature nearbyEmplacement;
    /**
     * Id shown while messageTimer is above 0, or -1 after an empty dequeue.
     */
    private int currentMessage;
    /**
     * Ticks left to show currentMessage. tickMessages sets it to 30 and does not dequeue until it
     * reaches 0.
     */
    private int messageTimer;
    /**
     * 16-slot ring of message ids. A 0 entry marks an empty slot, so tickMessages stops at the
     * first 0 at queueHead.
     */
    private short[] messageQueue;
    private int queueHead;
    private int queueTail;
    /**
     * Ticks before another HIT message may be queued. attack sets it to 120 and tickMessages
     * lowers it every tick.
     */
    private int messageCooldown;
    /**
     * Set by attack and cleared by draw right after drawing, so each shot's tracer shows for a
     * single frame.
     */
    private boolean showTracer;
    private int tracerStartX;
    private int tracerStartY;
    private int tracerEndX;
    private int tracerEndY;
    /**
     * Pixel offset from the unit's position to the muzzle. refreshFrame reads it from the aim
     * animation and attack uses it as the start of the shot line and tracer.
     */
    private int muzzleX;
    public int muzzleY;
    /**
     * Set to 6 by setDirection and decremented in update while >= 0, so it rests at -1. State 1
     * turns only while it is <= 0.
     */
    private int turnLockTimer;

    /**
     * Per-direction frame ids, indexed by facing or aim direction (0..7) and handed to setFrame.
     * markerFrames is indexed by objectiveDirection, which draw keeps below 16.
     */
    public static int[] walkFrames;
    public static int[] chargeFrames;
    public static int[] attackFrames;
    public static int[] idleFrames;
    public static int[] moveFrames;
    public static int[] walkFrames2;
    public static int[] coverFrames;
    public static int[] coverIdleFrames;
    public static int[] coverMoveFrames;
    public static int[] standFrames;
    public static int[] runFrames;
    public static int[] guardFrames;
    public static int[] guardCoverFrames;
    public static int[] castFrames;
    public static int[] castCoverFrames;
    public static int[] deathFrames;
    public static int[] deathCoverFrames;
    public static int[] castFramesAlt;
    public static int[] deathFramesAlt;
    public static int[] deathCoverFramesAlt;
    public static int[] guardFramesAlt;
    public static int[] guardCoverFramesAlt;
    public static int[] castFramesB;
    public static int[] deathFramesB;
    public static int[] deathCoverFramesB;
    public static int[] stepFrames;
    public static int[] stepCoverFrames;
    public static int[] stepAltFrames;
    public static int[] chargeAltFrames;
    public static int[] chargeCoverAltFrames;
    public static int[] ragFrames;
    public static int[] ragCoverFrames;
    public static int[] drownFrames;
    public static int[] effectFrames;
    public static int[] extraFrames;
    public static int[] attackFrames2;
    public static int[] chaseFrames;
    public static int[] bowFrames;
    public static int[] markerFrames;

    // message ids queued when taking or dealing damage
    private static final int[] FIRST_HIT_MESSAGES = {83, 84, 85};
    /**
     * queueHurtMessage picks one of the first three arrays by health band. attack picks a KILL or
     * HIT message when a non-player unit's shot lands on its target.
     */
    private static final int[] HURT_MESSAGES = {86, 87, 88};
    private static final int[] BADLY_HURT_MESSAGES = {89, 90, 91};
    private static final int[] KILL_MESSAGES = {95, 96, 97};
    private static final int[] HIT_MESSAGES = {92, 93, 94};

    /**
     * Starts idle (state 0) and facing 0 with empty buffers. slotCount stays 0 and battle stays
     * null, so load has to run with battle set before any slot or weapon call.
     */
    Entity2() {
        super(2);
        this.state = 0;
        this.facing = 0;
        this.tickCount = 0;
        this.inCover = false;
        this.powerShot = false;
        this.hazardDeath = false;
        this.showTracer = false;
        this.pendingDeath = false;
        this.engaged = false;
        this.chaining = false;
        this.chainReset = false;
        this.pathLength = 0;
        this.chargeStage = 0;
        this.hitTimer = 0;
        this.chainTicks = 0;
        this.currentMessage = 0;
        this.messageTimer = 0;
        // Message ring; head and tail both start at 0.
        this.messageQueue = new short[16];
        this.queueHead = 0;
        this.queueTail = 0;
        this.messageCooldown = 0;
        // Path buffers of 96 nodes that findPath fills in place.
        this.pathX = new short[96];
        this.pathY = new short[96];
        // Five slots, although load never fills more than three.
        this.slotTypes = new Sprite[5];

        for (int i = 0; i < 5; ++i) {
            this.slotTypes[i] = null;
        }

        this.reserves = new short[5];
        this.loaded = new byte[5];
        this.gun = null;
        this.nearbyEmplacement = null;
        this.target = null;
        this.currentSlot = 0;
    }

    /**
     * Reads fields in a fixed order, so each read must match the record layout, since a missing or
     * extra read shifts every later field. Any exception is printed and swallowed, leaving
     * whatever was read before it.
     */
    public void load(PackStream reader) {
        try {
            // Masked to 0..255 so that a byte with the high bit set is not read as negative.
            this.subType = reader.read() & 0xff;
            this.readShape(reader);
            // Unsigned 16-bit, so health starts full at 0..65535.
            this.maxHealth = this.health = reader.readShort() & 0xffff;
            this.healRate = reader.read() & 0xff;
            this.healInterval = reader.read() & 0xff;
            this.stepSize = reader.read() & 0xff;
            // Both layers draw from the same animation id.
            this.animator.animId = reader.read();
            this.weaponAnimator.animId = this.animator.animId;
            // The byte cast keeps the palettes signed: a stored 255 becomes -1.
            this.basePalette = (byte) reader.read();
            this.type1Palette = (byte) reader.read();
            this.type2Palette = (byte) reader.read();
            this.levelFlagPalette = (byte) reader.read();
            // Three slot records, each an id byte and a short. An id of -1 leaves the slot empty
            // but still consumes the short. Filled slots are packed from index 0, so slotCount
            // ends at 1..3: getWeaponType needs a unit type in the current slot.
            for (int i = 0; i < 3; i++) {
                byte unitId;
                // The cast makes an id byte of 255 compare equal to -1, which marks an empty slot.
                if ((unitId = (byte) reader.read()) != -1) {
                    this.slotTypes[this.slotCount] = Game.getItemType(unitId);
                    this.reserves[this.slotCount] = reader.readShort();
                    // Fills the magazine from the reserve. With a reserve of 40 and a magazine of
                    // 12 (data[4]), loaded is 12. With a reserve of 5, it is 5.
                    this.loaded[this.slotCount] = (byte) Math.min(this.reserves[this.slotCount], this.slotTypes[this.slotCount].data[4]);
                    this.slotCount++;
                } else {
                    // The short is still read so the next record starts at the right byte.
                    reader.readShort();
                }
            }
            // Applies slot 0's palette. Outside MODE_MENU it also forces state 0.
            this.selectSlot(this.currentSlot);
            // Steps through the slots until one has a reserve above 0. It gives up after slotCount
            // + 1 tries, so a unit with every reserve empty still ends up on some slot.
            int tries = 0;
            // nextSlot runs before the first check, so with three stocked slots the unit starts on
            // slot 1, and with one slot it stays on 0. With no filled slot, nextSlot divides by
            // zero and the catch skips the speed reads.
            do {
                this.nextSlot();
                tries++;
            } while (this.reserves[this.currentSlot] <= 0 && tries <= this.slotCount);
            // The speeds are unsigned 16-bit values.
            this.battle.runSpeedA = reader.readShort() & 0xffff;
            // currentSpeed is written twice. After the next read it holds walkSpeedB, not walkSpeedA.
            this.battle.walkSpeedA = this.battle.currentSpeed = reader.readShort() & 0xffff;
            this.battle.runSpeedB = reader.readShort() & 0xffff;
            // Leaves currentSpeed holding walkSpeedB.
            this.battle.walkSpeedB = this.battle.currentSpeed = reader.readShort() & 0xffff;
            this.powerShot = false;
        } catch (Exception e) {
            // Only prints; the unit keeps the partly loaded values.
            e.printStackTrace();
        }
    }

    /**
     * Picks the palette for both sprite layers. Palettes 10 and 11 share palette 7. Palettes 2, 3,
     * 4 and 8 also clear any palette shift.
     */
    public final void setPalette(int palette) {
        // Example: setPalette(11) sets both layers to palette 7 and leaves paletteShift alone,
        // because 11 is not among 2, 3, 4 and 8.
        int effective = palette;
        if (palette == 10 || palette == 11) {
            effective = 7;
        }

        this.animator.palette = effective;
        this.weaponAnimator.palette = effective;
        if (palette == 2 || palette == 3 || palette == 4 || palette == 8) {
            this.animator.paletteShift = 0;
            this.weaponAnimator.paletteShift = 0;
        }

    }

    /**
     * Called once per update. Each dequeued message is drawn for 30 ticks: it is set to 30 on tick
     * T and counts down on T+1 to T+30, and draw stops at 0. The next message is dequeued on T+31.
     */
    public final void tickMessages() {
        // The cooldown keeps falling even while a message is showing.
        if (this.messageCooldown > 0) {
            --this.messageCooldown;
        }

        // While a message is on screen, nothing is dequeued.
        if (this.messageTimer > 0) {
            --this.messageTimer;
            return;
        }

        short next = -1;
        // The head slot is zeroed when taken, so it reads as empty after the ring wraps.
        if (this.messageQueue[this.queueHead] != 0) {
            next = this.messageQueue[this.queueHead];
            this.messageQueue[this.queueHead] = 0;
            this.queueHead = (this.queueHead + 1) % 16;
        }

        // Set to -1 when nothing was waiting. draw only draws while messageTimer > 0, so -1 is
        // never drawn.
        this.currentMessage = next;
        if (next != -1) {
            this.messageTimer = 30;
        }
    }

    /**
     * Appends at the tail and wraps modulo 16 (tail 15 goes to 0). Id 0 would look like an empty
     * slot to tickMessages.
     */
    public final void queueMessage(int message) {
        this.messageQueue[this.queueTail] = (short) message;
        this.queueTail = (this.queueTail + 1) % 16;
    }

    /**
     * Puts the unit in its standing pose for the current facing. It then measures group 15 of the
     * aim animation's sheet, which fills Animation.bounds.
     */
    public void updateSprites() {
        this.animator.setFrame(idleFrames[this.facing % 8]);
        this.weaponAnimator.setFrame(standFrames[this.facing % 8]);
        // Only fills Animation.bounds; the result is not used here.
        Game.sheets[this.battle.aimAnim.animId].measureGroup(15, 100, 100, 0);
    }

    /**
     * Builds the move direction by chaining through directionKeys. A row applies only when its key
     * is held and the direction built so far equals column 1, so the table order decides how held
     * keys combine, starting from DIR_NONE. While Game.padHeld, padFacing -
     * 1 overrides the keys.
     */
    private static int heldDirection() {
        // DIR_NONE means no held key matched.
        int dir = DIR_NONE;

        for (int i = 0; i < Game.directionKeys.length; i++) {
            if (isKeyHeld(Game.directionKeys[i][0]) && dir == Game.directionKeys[i][1]) {
                dir = Game.directionKeys[i][2];
            }
        }

        // The pad is 1-based: padFacing 1 gives direction 0. It wins over any keys matched above.
        if (Game.padHeld) {
            return Game.padFacing - 1;
        }
        return dir;
    }

    /**
     * Works in three stages in order: tap handling, the walk/slot key (32 or tapMount), and the
     * fire keys (a 4112 press or tapAction, or 4096 held). Most branches that change state return,
     * so later stages do not act on the same tick.
     */
    private void handleInput() {
        if (Game.consumeTap()) {
            // A press while a chain is open, or while engaged with the pointer over the target,
            // arms tapAction. tapAction stands in for a held 4112 later in this method and in the
            // state 2 refire.
            if ((this.chaining && !this.engaged) || (this.engaged && this.isTargetInRange())) {
                // In emplacement use (state 13) a tap turns a found target into a takedown.
                // tapAction is cleared so the fire stage cannot act on the same tap.
                if (this.state == 13) {
                    if (this.target != null) {
                        this.engaged = true;
                        this.battle.updateAnimation();
                        this.setState(2);
                    }

                    // Cleared even when there was no target, so the tap is used up.
                    Game.tapAction = false;
                    return;
                }

                Game.tapAction = true;
            }

            // Emplacement taps apply only outside chains and takedowns.
            Creature emplacement = this.nearbyEmplacement;
            // The click box is 80x60 pixels with its top-left corner at the emplacement's position moved
            // up 30 pixels.
            if (emplacement != null
                && !this.chaining
                && !this.engaged
                && MathUtil.pointInRect(Camera.viewX + Game.tapX, Camera.viewY + Game.tapY,
                    emplacement.posX >> 8, (emplacement.posY >> 8) - 30, 80, 60)) {
                // Starting to use an emplacement needs battle mode 0 and a unit not already in
                // states 13 or 14. A tap during use leaves it through state 15.
                if (this.battle.mode == 0 && this.state != 13 && this.state != 14 && this.nearbyEmplacement != null) {
                    this.setState(14);
                }

                if (this.state == 13) {
                    this.setState(15);
                }

                return;
            }

            // tapMount is read by the next stage of this same call.
            if (this.gun != null && this.gun.isPointerOver()) {
                Game.tapMount = true;
            }
        }

        // With a gun attached, the walk key toggles between riding it (state 8) and standing
        // (state 0). State 8 is entered only if the gun takes the player (setPlayerMounted(true)).
        if (isKeyDown(32) || Game.tapMount) {
            // Consumed first, so one tap mounts or dismounts only once.
            Game.tapMount = false;
            if (this.gun != null) {
                if (this.state != 8) {
                    if (this.gun.setPlayerMounted(true)) {
                        this.setState(8);
                    }

                    return;
                }

                this.setState(0);
                return;
            }

            // Checks Game.player rather than this unit. Slot cycling is blocked while the player
            // is engaged, chaining or using an emplacement.
            if (!Game.player.engaged && !Game.player.chaining && Game.player.state != 13) {
                Game.hasRadar = false;
                this.nextSlot();
            }
        }

        // 4112 tested as just changed, or tapAction, takes the else branch. Otherwise a held 4096
        // fires while the current slot still has loaded shots.
        if (!isKeyDown(4112) && !Game.tapAction) {
            // Auto-fire: holding 4096 starts state 2 from any state but firing, reloading or
            // riding, as long as a shot is loaded.
            if (isKeyHeld(4096) && this.state != 2 && this.state != 3 && this.state != 8 && this.loaded[this.currentSlot] > 0) {
                this.setState(2);
                return;
            }
        } else {
            // Cleared here so one tap gives one action.
            Game.tapAction = false;
            // Chain takedown. The target is put in state 1, which every creature scan in this
            // class skips.
            if (this.chaining && this.isTargetInRange()) {
                if (this.target != null) {
                    ++Game.takedowns;
                    Game.statsChanged = true;
                    this.target.setState(1);
                    this.target = null;
                    this.setState(0);
                }

                // The setState(0) above makes this a real change, so state 2's entry runs again.
                // engaged is cleared only after that entry has seen the old flags, and chainReset
                // ends the chain on the next update.
                this.setState(2);
                this.engaged = false;
                this.chainReset = true;
                return;
            }

            // Starts the takedown animation for an engaged target.
            if (this.state != 2 && this.state != 3 && this.state != 8 && this.engaged) {
                this.setState(2);
                return;
            }

            // In battle mode 0, a press next to any bomb starts state 16 before any firing.
            if (this.battle.mode == 0) {
                for (int i = 0; i < Game.bombCount; i++) {
                    if (Game.bombs[i].isPlayerNearby()) {
                        this.setState(16);
                        return;
                    }
                }
            }

            // Fires if a shot is loaded. Otherwise it reloads only if reserves remain, and does
            // nothing with both empty.
            if (this.state != 2 && this.state != 3 && this.state != 8) {
                if (this.loaded[this.currentSlot] > 0) {
                    this.setState(2);
                    return;
                }

                if (this.reserves[this.currentSlot] > 0) {
                    this.setState(3);
                }
                return;
            }
        }
    }

    /**
     * Shoots when the magazine has a shot, reloads when only reserves remain, and goes idle when
     * both are empty.
     */
    public final void fireOrReload() {
        if (this.loaded[this.currentSlot] > 0) {
            this.attack();
        } else if (this.reserves[this.currentSlot] > 0) {
            this.setState(3);
        } else {
            this.setState(0);
        }
    }

    /**
     * Both key helpers always report false while Game.mode is MODE_MENU.
     */
    public static boolean isKeyDown(int i) {
        return Game.mode == Game.MODE_MENU ? false : (GameScreen.wasJustPressed(i));
    }

    private static boolean isKeyHeld(int i) {
        return Game.mode == Game.MODE_MENU ? false : (GameScreen.isHeld(i));
    }

    /**
     * Per-tick order matters: timers, chain expiry, messages and regeneration first, then the
     * emplacement lookup, animation advance and reload key, then the state switch, and finally the
     * engagement re-check and gun release.
     */
    @Override
    public void update() {
        super.update();
        // Stops at -1, so a lock of 6 lasts until the counter is back to 0.
        if (this.turnLockTimer >= 0) this.turnLockTimer--;
        if (this.hitTimer > 0) this.hitTimer--;
        if (this.flinchTimer > 0) this.flinchTimer--;
        // The post-increment compares the old count, so the chain is cleared on the update where
        // chainTicks was already 26.
        if ((this.chaining && this.chainTicks++ > 25) || this.chainReset) {
            this.chaining = false;
            this.chainReset = false;
            this.chainTicks = 0;
        }
        this.tickMessages();
        this.tickCount++;
        // With healInterval 20 and healRate 3, health rises by 3 on every 20th tick, capped at
        // maxHealth.
        if (this.tickCount % healInterval == 0) {
            this.health += this.healRate;
            if (this.health > this.maxHealth) {
                this.health = this.maxHealth;
            }
        }

        // Looks for an emplacement only outside states 13–15, so one picked up there stays fixed
        // until those states end. The first emplacement in range wins.
        if (this.state != 13 && this.state != 14 && this.state != 15) {
            // Cleared first so that walking away drops the emplacement.
            nearbyEmplacement = null;

            for (int i = 0; i < Game.emplacementCount; i++) {
                Game.sheets[Game.emplacements[i].data[0]].measureGroup(Game.emplacements[i].data[1], 0, 0, 0);
                // The emplacement's x is moved to the horizontal centre of its current frame's bounds.
                // measureGroup on the line above is what fills Animation.bounds, so that call
                // must come first.
                int targetX = Game.emplacements[i].posX + (Animation.bounds[0] + (Animation.bounds[2] - Animation.bounds[0] >> 1) << 8);

                // data[4] is a radius in pixels, shifted to fixed point to match the distance
                // between positions.
                if (MathUtil.approxDistance(targetX - this.posX, Game.emplacements[i].posY - this.posY) < Game.emplacements[i].data[4] << 8) {
                    nearbyEmplacement = Game.emplacements[i];
                    break;
                }
            }
        }

        // Only the emplacement the unit is near gets updated here.
        if (nearbyEmplacement != null) {
            nearbyEmplacement.update();
        }

        // The body layer advances in every state. State 16 advances it once more.
        animator.advance();
        // In death (6), emplacement use (13) and charging (4), the weapon layer stays frozen and
        // the reload key is ignored.
        if (this.state != 6 && this.state != 13 && this.state != 4) {
            // The reload key is ignored while riding (state 8), on levels with flag 2, and
            // for weapon type 3.
            if ((isKeyDown(128) || Game.tapReload) && this.state != 8 && !MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2) && this.getWeaponType() != 3) {
                Game.tapReload = false;
                this.setState(3);
            }

            this.weaponAnimator.advance();
            if (this.powerShot) {
                // A power shot plays the weapon animation up to five frames a tick, stopping early
                // once it finishes.
                for (int i = 0; i < 4 && !this.weaponAnimator.isFinished(); i++) {
                    this.weaponAnimator.advance();
                }
            }
        }

        // Dispatches on state. States without a case only advance their animations.
        switch (this.state) {
            case 0:
                // In battle phase 1 the unit stays put and turns to the aim direction. Otherwise
                // any held direction turns it and starts walking.
                if (this.battle.phase == 1) {
                    this.battle.handleInput();
                    int dir = this.currentDirection();
                    if (dir != this.facing) {
                        this.setDirection(dir);
                    }
                } else {
                    // battle.update runs only when the facing really changed.
                    int heldDir = heldDirection();
                    if (heldDir != DIR_NONE) {
                        int oldFacing = this.facing;
                        this.setDirection(heldDir);
                        if (oldFacing != heldDir) {
                            this.battle.update();
                        }

                        // Breaks out before handleInput, so that tick's input waits for state 1.
                        this.setState(1);
                        break;
                    }
                }

                this.handleInput();
                this.refreshFrame();
                this.battle.update();
                break;
            // Moving. stepSize is the step and is halved while in cover. The sin/cos tables
            // give the per-direction step in fixed point.
            case 1: {
                // Releasing every direction key returns to state 0.
                int heldDir = heldDirection();
                if (heldDir != DIR_NONE) {
                    int oldFacing = this.facing;
                    // While the turn lock is running, the unit keeps walking the old facing even
                    // if another key is held.
                    if (this.turnLockTimer <= 0) {
                        this.setDirection(heldDir);
                    }

                    if (oldFacing != heldDir) {
                        this.battle.update();
                    }

                    // Example: stepSize 4 gives a step of 4 table units, or 2 in cover.
                    int moveMaxSpeed = this.inCover ? this.stepSize >> 1 : this.stepSize;
                    int newX = this.posX + moveMaxSpeed * Game.sinTable[this.facing];
                    int newY = this.posY + moveMaxSpeed * Game.cosTable[this.facing];

                    boolean blocked = false;
                    // A move is blocked only if it would newly overlap a living creature. A unit
                    // that already overlaps one can still walk out of it.
                    for (int i = 0; i < Game.activeCount; i++) {
                        Creature2 obj = Game.enemies[Game.activeEnemies[i]];
                        if (obj.state != 1 && obj.state != 17
                                && MathUtil.shapesCollide(newX >> 8, newY >> 8, this.data, obj.posX >> 8, obj.posY >> 8, obj.getUnitType().data)
                                && !MathUtil.shapesCollide(this.posX >> 8, this.posY >> 8, this.data, obj.posX >> 8, obj.posY >> 8, obj.getUnitType().data)) {
                            this.setState(0);
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked) {
                        move:
                        {
                            // Jump check: the next position is on a low obstacle.
                            if (Game.isLowObstacleAt(newX >> 8, newY >> 8)) {
                                // Turns the next position into a cell index (row × gridCols +
                                // column).
                                int actualX = newX / Settings.cellWidth >> 8;
                                int actualY = newY / Settings.cellHeight >> 8;
                                int actual = actualY * Settings.gridCols + actualX;
                                int tx = Game.dirDx[this.facing];
                                int ty = Game.dirDy[this.facing];
                                int dirVec = tx + ty * Settings.gridCols;

                                // the step is onto a low obstacle (1): look a few tiles ahead for
                                // floor (15) to jump to
                                for (int step = 0; step < 6; ++step) {
                                    // Looks up to 6 cells ahead. It stops at the map edge or a 0
                                    // cell, passes over other cells, and takes the first 15 cell.
                                    actual += dirVec;
                                    if (actual < 0 || actual >= Settings.cellCount || Settings.getCell(actual) == 0) {
                                        break;
                                    }

                                    if (Settings.getCell(actual) != 15) {
                                        continue;
                                    }

                                    // Lands one cell further when that cell is also 15, otherwise
                                    // on the first 15 cell found.
                                    int n = actual + dirVec;
                                    if (n < 0 || n >= Settings.cellCount || Settings.getCell(n) != 15) {
                                        n -= dirVec;
                                    }

                                    // The cell index is split into row and column. With gridCols
                                    // 20, n 45 is row 2, column 5, and each is scaled by a cell
                                    // size and shifted to fixed point.
                                    this.goalY = (n / Settings.gridCols * Settings.cellWidth) << 8;
                                    this.goalX = (n % Settings.gridCols * Settings.cellHeight) << 8;
                                    this.setState(7);
                                    break move;
                                }
                            }

                            // Off the floor, the unit tries to step sideways and stays in place if
                            // no direction works.
                            if (!Game.isFloorAt(newX >> 8, newY >> 8)) {
                                int dir = this.findFreeDirection(newX, newY, newX, newY);
                                if (dir != DIR_NONE) {
                                    newX = this.posX + moveMaxSpeed * Game.sinTable[dir];
                                    newY = this.posY + moveMaxSpeed * Game.cosTable[dir];
                                } else {
                                    newX = this.posX;
                                    newY = this.posY;
                                }
                            } else if (!Game.isFloorAt(newX + moveMaxSpeed * Game.sinTable[this.facing] >> 8, newY + moveMaxSpeed * Game.cosTable[this.facing] >> 8)) {
                                // The floor still holds but the next step would leave it, so the
                                // unit steers away early. If no direction is free, it keeps the
                                // straight step.
                                int dir = this.findFreeDirection(newX + moveMaxSpeed * Game.sinTable[this.facing], newY + moveMaxSpeed * Game.cosTable[this.facing], newX, newY);
                                if (dir != DIR_NONE) {
                                    newX = this.posX + moveMaxSpeed * Game.sinTable[dir];
                                    newY = this.posY + moveMaxSpeed * Game.cosTable[dir];
                                }
                            }
                        }

                        // The position is committed and then pushed back inside the limits.
                        this.posX = newX;
                        this.posY = newY;
                        int maxX = Settings.mapPixelWidth;
                        int minX = 0;
                        int minY = 0;
                        int maxY = Settings.mapPixelHeight;
                        // Game.limitRight == -1 means no region limit, so the whole world is used.
                        // Otherwise those four values bound the area.
                        if (Game.limitRight != -1) {
                            maxX = Game.limitRight;
                            minX = Game.limitLeft;
                            minY = Game.limitTop;
                            maxY = Game.limitBottom;
                        }

                        // Keeps the unit at least 10 pixels inside the limits. With minY 0, posY
                        // never goes below 10 pixels.
                        if (this.posY >> 8 < minY + 10) {
                            this.posY = minY + 10 << 8;
                        }

                        if (this.posY >> 8 > maxY - 10) {
                            this.posY = maxY - 10 << 8;
                        }

                        if (this.posX >> 8 < minX + 10) {
                            this.posX = minX + 10 << 8;
                        }

                        if (this.posX >> 8 > maxX - 10) {
                            this.posX = maxX - 10 << 8;
                        }
                    }
                } else {
                    this.setState(0);
                }

                // Frames and aim are refreshed after the move, and input is read last so a shot
                // starts from the new position.
                this.refreshFrame();
                this.battle.update();
                this.handleInput();
                // This may force state 0 through setInCover, and the check below then takes it on
                // to state 10.
                boolean wasInCover = this.inCover;
                // Cover is recomputed from the tile ahead after every step. Coming into cover
                // switches to state 10.
                this.setInCover(Game.isCoverAhead(this.posX >> 8, this.posY >> 8, this.facing, this.inCover));
                if (this.inCover && !wasInCover) {
                    this.setState(10);
                }

                break;
            }
            case 2:
                this.handleInput();
                // When a takedown animation reaches its last frame, it looks for another living
                // on-screen creature within 17920 (70 pixels). A match restarts state 2 as a
                // chain.
                if (this.engaged && !this.chaining && this.animator.index >= this.animator.frameCount() - 1) {
                    for (int i = 0; i < Game.activeCount; i++) {
                        Creature2 obj = Game.enemies[Game.activeEnemies[i]];
                        if (obj.isOnScreen() && obj.state != 1 && obj.state != 17 && obj != this.battle.target && MathUtil.approxDistance(this.posX - obj.posX, this.posY - obj.posY) < 17920) {
                            this.battle.target = obj;
                            this.setState(2);
                            this.chaining = true;
                            this.battle.updateAnimation();
                            break;
                        }
                    }
                }

                // With a takedown target, nothing else happens in state 2 until the animation
                // finishes. The target then goes to state 1 and the unit goes idle.
                if (this.target != null) {
                    if (this.animator.isFinished()) {
                        Game.takedowns++;
                        Game.statsChanged = true;
                        this.target.setState(1);
                        this.target = null;
                        this.engaged = false;
                        this.setState(0);
                    }
                    break;
                }

                // Holding 4112 refires exactly 3 ticks after each shot. attack resets
                // lastAttackTick, so a held key fires every 3 ticks.
                if (this.tickCount - this.lastAttackTick == 3 && (isKeyHeld(4112) || Game.tapAction)) {
                    Game.tapAction = false;
                    if (this.getWeaponType() == 0) {
                        this.powerShot = true;
                        this.battle.setSpreadReduced(true);
                        Camera.setShaking(true);
                    }

                    this.fireOrReload();
                }

                // The state ends once the weapon animation is done and 4112 is no longer held.
                if (this.weaponAnimator.isFinished() && !isKeyHeld(4112)) {
                    this.setState(0);
                }

                this.battle.update();
                break;
            case 3:
                // Ammunition is moved into the magazine only when the reload animation ends, so
                // leaving state 3 early loads nothing.
                if (this.weaponAnimator.isFinished()) {
                    this.reload();
                    this.setState(0);
                }

                this.battle.update();
                break;
            case 4:
                // The charge animation moves to a held attack frame (stage 1), which lasts until
                // releaseCharge sets stage 2.
                if (this.animator.isFinished() && this.chargeStage == 0) {
                    this.animator.setFrame(attackFrames[this.facing]);
                    this.chargeStage = 1;
                }

                // Clears the 0x1000 flag that resetAnimation sets for stage 2, and ends the
                // charge.
                if (this.animator.isFinished() && this.chargeStage == 2) {
                    this.animator.flags &= ~0x1000;
                    this.setState(0);
                }
                break;
            case 5:
                // Each tick moves one step along the path; walkPath ends the state itself.
                this.walkPath();
                break;
            case 6:
                // The level ends once the death animation finishes.
                if (this.animator.isFinished()) {
                    Game.endLevel(2);
                }
                break;
            case 7:
                // When the jump animation ends, the unit either dies, if killed mid-air, or snaps
                // to the goal.
                if (this.animator.isFinished()) {
                    this.setInCover(false);
                    if (this.pendingDeath) {
                        this.setState(6);
                    } else {
                        this.posX = this.goalX;
                        this.posY = this.goalY;
                        this.setState(0);
                    }
                } else if (this.animator.index > 3) {
                    // From frame 4 on, each tick covers the gap divided by the frames left. With
                    // 10 frames at index 6, frames is 3, so a third of the gap is covered and the
                    // goal is reached on the last frame.
                    int frames = this.animator.frameCount() - this.animator.index - 1;
                    if (frames > 0) {
                        this.posX += (this.goalX - this.posX) / frames;
                        this.posY += (this.goalY - this.posY) / frames;
                    } else {
                        this.posX = this.goalX;
                        this.posY = this.goalY;
                    }
                }
                break;
            case 8:
                this.handleInput();
                // While riding, position and facing come from the gun's seat every tick.
                this.gun.steerAim();
                this.posX = this.gun.getSeatX();
                this.posY = this.gun.getSeatY();
                this.setDirection(this.gun.facing);
                break;
            // Moving in cover. The move stops when the tile ahead is not walkable, when
            // cover ends, or when any non-dead creature's box would be hit.
            case 10: {
                // The cover check runs after the floor check, so a missing floor stops the unit
                // before cover is updated.
                int moveMaxSpeed = this.inCover ? this.stepSize >> 1 : this.stepSize;
                int newX = this.posX + moveMaxSpeed * Game.sinTable[this.facing];
                int newY = this.posY + moveMaxSpeed * Game.cosTable[this.facing];
                if (!Game.isFloorAt(newX >> 8, newY >> 8)) {
                    this.setState(0);
                    return;
                }

                boolean wasInCover = this.inCover;
                this.setInCover(Game.isCoverAhead(this.posX >> 8, this.posY >> 8, this.facing, this.inCover));
                if (!this.inCover && wasInCover) {
                    this.setState(0);
                    return;
                }

                // Unlike state 1, this also blocks on state 17 creatures and on creatures the unit
                // already overlaps.
                for (int i = 0; i < Game.activeCount; i++) {
                    Creature2 obj = Game.enemies[Game.activeEnemies[i]];
                    if (obj.state != 1 && MathUtil.shapesCollide(newX >> 8, newY >> 8, this.data, obj.posX >> 8, obj.posY >> 8, obj.getUnitType().data)) {
                        this.setState(0);
                        return;
                    }
                }

                this.posX = newX;
                this.posY = newY;
                break;
            }
            case 13:
                // Uses nearbyEmplacement.data[5], so the emplacement must still be set while in
                // this state.
                if (this.target == null) {
                    for (int i = 0; i < Game.activeCount; i++) {
                        Creature2 obj = Game.enemies[Game.activeEnemies[i]];
                        // Picks the first living creature within data[5] pixels of the emplacement and
                        // drops it again once it moves beyond that radius.
                        if (obj.state != 1 && obj.state != 17 && MathUtil.approxDistance(obj.posX - this.posX, obj.posY - this.posY) <= this.nearbyEmplacement.data[5] << 8) {
                            this.target = obj;
                            this.battle.target = this.target;
                            this.battle.setMode(2);
                            this.engaged = true;
                            this.battle.updateAnimation();
                            break;
                        }
                    }
                } else if (MathUtil.approxDistance(this.target.posX - this.posX, this.target.posY - this.posY) > this.nearbyEmplacement.data[5] << 8) {
                    this.target = null;
                    this.engaged = false;
                }

                this.handleInput();
                break;
            case 14:
                // The start-up animation leads into emplacement use.
                if (this.animator.isFinished()) {
                    this.setState(13);
                }
                break;
            case 15:
                // The target and battle mode are reset on every tick of the exit animation.
                this.target = null;
                this.battle.mode = 0;
                if (this.animator.isFinished()) {
                    this.setState(0);
                }
                break;
            case 16:
                // When the plant animation ends, the first bomb near the player is set to state 1.
                if (this.animator.isFinished()) {
                    for (int i = 0; i < Game.bombCount; i++) {
                        if (Game.bombs[i].isPlayerNearby()) {
                            Game.bombs[i].setState(1);
                            break;
                        }
                    }

                    this.setState(0);
                } else {
                    // This extra advance, on top of the one at the top of update, plays the plant
                    // animation at double speed.
                    this.animator.advance();
                }
                break;
            default:
                break;
        }

        // Outside state 2 the engaged flag is rebuilt every tick. It is set only while battle is
        // attacking outside phase 1 with a living target within 10240 (40 pixels).
        if (this.state != 2) {
            this.engaged = false;
            if (!this.chaining && !this.engaged && this.battle.isAttacking() && this.battle.phase != 1 && this.battle.target != null && this.battle.target.state != 1 && this.battle.target.state != 17 && MathUtil.approxDistance(this.posX - this.battle.target.posX, this.posY - this.battle.target.posY) < 10240) {
                this.engaged = true;
                this.battle.updateAnimation();
            }
        }

        // An attached item that has gone back to state 0 is released unless isPlayerAtSeat
        // returns true.
        if (this.gun != null && this.gun.state == 0) {
            if (!this.gun.isPlayerAtSeat()) {
                this.gun = null;
            }
        }

    }

    /**
     * Example: a reserve of 30 and a magazine of 12 give 12 loaded; a reserve of 7 gives 7.
     * reserves is not reduced here.
     */
    public final void reload() {
        this.loaded[this.currentSlot] = (byte) Math.min(this.reserves[this.currentSlot], this.slotTypes[this.currentSlot].data[4]);
    }

    public void draw(Painter painter) {
        // Nothing is drawn during emplacement use.
        if (this.state == 13) {
            return;
        }

        int spriteX = this.posX >> 8;
        int spriteY = this.posY >> 8;
        // While Game.busy, each coordinate becomes 2 × pixel − 120 − viewX (150 and viewY for y).
        // A sprite at 200 with viewX 50 is drawn at 230.
        if (Game.busy) {
            spriteX -= 120 - spriteX + Camera.viewX;
            spriteY -= 150 - spriteY + Camera.viewY;
        }

        // aim marker under the player
        if (Game.levelKind == 1 && this.state != 6 && this.state != 9 && this.type == 2) {
            int markerIdx = 34;
            int rotation = 0;
            // The objective marker replaces frame 34 only when an objective is selected and its
            // direction is below 16.
            if (Game.selectedObjective != -1 && Game.objectiveDirection < 16) {
                markerIdx = markerFrames[Game.objectiveDirection];
            }

            Game.sheets[8].drawGroup(markerIdx, (this.posX >> 8) - Camera.viewX, (this.posY >> 8) - Camera.viewY, rotation);
        }

        // The body is always drawn. Whether the weapon layer is drawn depends on state and, by
        // default, on not being in cover.
        this.animator.drawWithOffset(painter, spriteX, spriteY);
        boolean shouldDrawWeapon;

        // During a takedown or chain the weapon layer is hidden.
        switch (this.state) {
            case 2:
                shouldDrawWeapon = !this.engaged && !this.chaining;
                break;
            case 3:
            case 8:
                shouldDrawWeapon = true;
                break;
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 14:
            case 15:
            case 16:
                shouldDrawWeapon = false;
                break;
            default:
                shouldDrawWeapon = !this.inCover;
        }

        if (shouldDrawWeapon) {
            this.weaponAnimator.drawWithOffset(painter, spriteX, spriteY);
        }

        if (this.state != 6 && this.state != 9) {
            if (Game.levelKind == 1) {
                // Drawn once, then cleared, so a tracer appears for a single frame.
                if (this.showTracer) {
                    painter.setColor(16777215);
                    painter.drawLine((this.tracerStartX >> 8) - Camera.viewX, (this.tracerStartY >> 8) - Camera.viewY, (this.tracerEndX >> 8) - Camera.viewX, (this.tracerEndY >> 8) - Camera.viewY);
                    this.showTracer = false;
                }

                // Health bars are shown for the player and for any unit at half health or less.
                if (Game.mode != Game.MODE_MENU && (this == Game.player || this.health <= this.maxHealth >> 1)) {
                    // Bit 1 of flinchTimer blinks the background. Counting down from 5, it is
                    // drawn at 5 and 4, hidden at 3 and 2, and drawn at 1.
                    if ((this.flinchTimer & 2) == 0) {
                        Game.fillTranslucent(painter, Integer.MIN_VALUE, (this.posX >> 8) - Camera.viewX - 20, (this.posY >> 8) - Camera.viewY - 55, 40, 5);
                    }

                    // The bar is 36 pixels wide at full health: health 50 of 100 gives 18.
                    int fillWidth = (40 - 4) * this.health / this.maxHealth;
                    Game.fillTranslucent(painter, -2147418368, (this.posX >> 8) - Camera.viewX - 18, (this.posY >> 8) - Camera.viewY - 54, fillWidth, 3);
                }

                // The effect frame points toward the attacker recorded by takeDamage.
                if (this.hitTimer > 0 && Game.player == this) {
                    Game.sheets[10].drawGroup(effectFrames[this.hitDirection], (this.posX >> 8) - Camera.viewX, (this.posY >> 8) - Camera.viewY, 0);
                }

                // The label text is wrapped and drawn above the unit on every frame while the
                // message is showing.
                if (this.messageTimer > 0) {
                    Images.useFont(Game.fonts[7]);
                    Images.loadLabel(this.currentMessage, Game.labelText);
                    Game.labelLines = Images.wrapLabel(Game.labelText, Game.labelLines, 120, (short) 124);
                    Images.drawWrapped(Game.labelText, Game.labelLines, 1, Game.labelLines[0], (this.posX >> 8) - Camera.viewX, (this.posY >> 8) - Camera.viewY - 55, 33);
                }
            }
        }
    }

    /**
     * Picks the weapon-layer frame for the state, weapon type and cover. When the frame
     * changes, it syncs the weapon layer's index to the body and records the muzzle offset.
     */
    final void refreshFrame() {
        // The aim direction, except riding, path walking and weapon type 2, which use facing.
        int dir = this.currentDirection();
        int newFrame;
        // States 0, 1 and 5 use aiming frames per weapon type while battle is attacking and the
        // level lacks flag 2. States 2/12 and 3 use per-type frames with cover variants, and state
        // 8 uses drownFrames. For example, state 2 out of cover with weapon type 1 uses
        // deathFramesB[dir].
        switch (this.state) {
            case 0:
                if (!this.inCover) {
                    if (this.battle.isAttacking() && !MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2)) {
                        switch (this.getWeaponType()) {
                            case 1:
                                newFrame = castFramesB[dir];
                                break;
                            case 2:
                                newFrame = castFramesAlt[dir];
                                break;
                            case 3:
                                newFrame = stepAltFrames[dir];
                                break;
                            default:
                                newFrame = castFrames[dir];
                                break;
                        }
                    } else {
                        newFrame = standFrames[dir];
                    }
                } else {
                    newFrame = standFrames[dir];
                }
                break;
            case 1:
            case 5:
                if (!this.inCover) {
                    if (this.battle.isAttacking() && !MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2)) {
                        switch (this.getWeaponType()) {
                            case 1:
                                newFrame = castFramesB[dir];
                                break;
                            case 2:
                                newFrame = castFramesAlt[dir];
                                break;
                            case 3:
                                newFrame = stepAltFrames[dir];
                                break;
                            default:
                                newFrame = castFrames[dir];
                                break;
                        }
                    } else {
                        newFrame = runFrames[dir];
                    }
                } else {
                    newFrame = standFrames[dir];
                }
                break;
            case 2:
            case 12:
                if (!this.inCover) {
                    switch (this.getWeaponType()) {
                        case 1:
                            newFrame = deathFramesB[dir];
                            break;
                        case 2:
                            newFrame = deathFramesAlt[dir];
                            break;
                        case 3:
                            newFrame = chargeAltFrames[dir];
                            break;
                        default:
                            newFrame = deathFrames[dir];
                            break;
                    }
                } else {
                    switch (this.getWeaponType()) {
                        case 1:
                            newFrame = deathCoverFramesB[dir];
                            break;
                        case 2:
                            newFrame = deathCoverFramesAlt[dir];
                            break;
                        case 3:
                            newFrame = chargeCoverAltFrames[dir];
                            break;
                        default:
                            newFrame = deathCoverFrames[dir];
                            break;
                    }
                }
                break;
            case 3:
                if (!this.inCover) {
                    switch (this.getWeaponType()) {
                        case 1:
                            newFrame = stepFrames[dir];
                            break;
                        case 2:
                            newFrame = guardFramesAlt[dir];
                            break;
                        default:
                            newFrame = guardFrames[dir];
                            break;
                    }
                } else {
                    switch (this.getWeaponType()) {
                        case 1:
                            newFrame = stepCoverFrames[dir];
                            break;
                        case 2:
                            newFrame = guardCoverFramesAlt[dir];
                            break;
                        default:
                            newFrame = guardCoverFrames[dir];
                            break;
                    }
                }
                break;
            case 8:
                newFrame = drownFrames[dir];
                break;
            default:
                newFrame = standFrames[dir];
        }

        // The frame is changed only when it differs, so the weapon animation is not restarted
        // every tick.
        if (newFrame != this.weaponAnimator.frame) {
            this.weaponAnimator.setFrame(newFrame);
            if (this.weaponAnimator.frameCount() != 0) {
                // Matches the weapon index to the body's, wrapping when the weapon animation is
                // shorter. The zero check keeps the modulo from dividing by zero.
                this.weaponAnimator.setIndex(this.animator.index % this.weaponAnimator.frameCount());
            }

            // muzzle offset from the last frame of the matching aim animation
            short offset;
            int aimDir;
            // The x offset goes into muzzleX and the y offset into muzzleY. attack() uses
            // them as the x and y muzzle offsets. For 8 and above, the fallback is
            // 0 and 40.
            if ((aimDir = this.currentDirection()) < 8) {
                Animation canvas = Game.sheets[0];
                // Goes from the frame's first cell to its group, and from the end of that group to
                // the group's last cell. That cell's position in sheet 0 is the muzzle offset.
                short start = canvas.spriteCells[canvas.frameStarts[deathFrames[aimDir]]];
                offset = canvas.cellX[canvas.groupStarts[start + 1] - 1];
            } else {
                offset = 0;
            }

            // Both offsets are refreshed only when the weapon frame changes.
            this.muzzleX = offset;
            int aimDir2;
            if ((aimDir2 = this.currentDirection()) < 8) {
                Animation canvas = Game.sheets[0];
                short start = canvas.spriteCells[canvas.frameStarts[deathFrames[aimDir2]]];
                offset = canvas.cellY[canvas.groupStarts[start + 1] - 1];
            } else {
                offset = 40;
            }

            this.muzzleY = offset;
        }

    }

    /**
     * The aim direction from battle, except while riding, path walking or using weapon type 2,
     * which keep the body facing.
     */
    final int currentDirection() {
        return this.state != 8 && this.getWeaponType() != 2 && this.state != 5 ? this.battle.getAimDirection() : this.facing;
    }

    /**
     * Runs the exit action for the old state, stores the new state, runs its entry action and
     * rebuilds the frames.
     */
    public void setState(int newState) {
        // Setting the current state again does nothing: no exit, no entry and no animation reset.
        if (newState == this.state) {
            return;
        }
        // Exit actions: state 2 resumes the sweep and undoes a power shot, state 8 dismounts, and
        // state 13 releases the emplacement.
        switch (this.state) {
            case 2:
                this.battle.setSweepPaused(false);
                if (this.powerShot) {
                    this.powerShot = false;
                    this.battle.setSpreadReduced(false);
                    Camera.setShaking(false);
                }
                break;
            case 8:
                if (this.gun != null) {
                    this.gun.setPlayerMounted(false);
                }
                break;
            case 13:
                // Requires nearbyEmplacement to still be set on leaving state 13, as it is on entry.
                this.nearbyEmplacement.setState(0);
                break;
            default:
        }

        // The state is stored before the entry actions, so resetAnimation sees the new state.
        this.state = newState;
        switch (this.state) {
            case 1:
                this.resetAnimation();
                return;
            case 2:
                // A plain shot fires on entry and pauses the sweep. A takedown or chain instead
                // takes battle's target.
                if (!this.engaged && !this.chaining) {
                    this.attack();
                    this.battle.setSweepPaused(true);
                } else {
                    this.target = this.battle.target;
                }
                this.resetAnimation();
                return;
            case 4:
                // Restarts the charge from stage 0 so resetAnimation picks chargeFrames.
                this.chargeStage = 0;
                break;
            case 5:
                // Written directly rather than through setInCover, so path walking does not detour
                // through state 0.
                this.inCover = false;
                break;
            case 6:
                // Death also puts battle into mode 6.
                this.resetAnimation();
                this.battle.setMode(6);
                return;
            case 13:
                // Non-player units (type != 2) enter state 13 without touching the emplacement and
                // without an animation reset.
                if (this.type != 2) {
                    return;
                }

                this.nearbyEmplacement.setState(1);
                break;
            default:
        }

        this.resetAnimation();
    }

    /**
     * Each real change of facing locks turning for a few ticks through turnLockTimer and restarts
     * the body animation.
     */
    public final void setDirection(int direction) {
        // An unchanged facing neither locks turning nor restarts the animation.
        if (this.facing == direction) return;
        this.turnLockTimer = 6;
        this.facing = direction;
        this.resetAnimation();
    }

    /**
     * Picks the body frame for state, facing and cover, then calls refreshFrame so the weapon
     * layer follows.
     */
    private void resetAnimation() {
        // Both flags are cleared first. Only states 6 and 16 set 0x800 again, and only stage 2 of
        // state 4 sets 0x1000.
        this.animator.flags &= ~0x800;
        this.animator.flags &= ~0x1000;
        switch (this.state) {
            case 0:
                if (!this.inCover) {
                    if (this.battle.isAttacking()) {
                        this.animator.setFrame(walkFrames2[this.facing]);
                    } else {
                        this.animator.setFrame(idleFrames[this.facing]);
                    }
                } else {
                    this.animator.setFrame(coverIdleFrames[this.facing]);
                }
                break;
            case 1:
                if (!this.inCover) {
                    this.animator.setFrame(moveFrames[this.facing]);
                } else {
                    this.animator.setFrame(coverMoveFrames[this.facing]);
                }
                break;
            case 2:
                if (this.chaining) {
                    this.animator.setFrame(chaseFrames[this.facing]);
                } else if (this.engaged) {
                    this.animator.setFrame(attackFrames2[this.facing]);
                } else if (!this.inCover) {
                    this.animator.setFrame(walkFrames2[this.facing]);
                } else {
                    this.animator.setFrame(coverFrames[this.facing]);
                }
                break;
            case 3:
                if (!this.inCover) {
                    this.animator.setFrame(walkFrames2[this.facing]);
                } else {
                    this.animator.setFrame(coverFrames[this.facing]);
                }
                break;
            case 4:
                // State 4 returns after its own refreshFrame, so the final one below does not run
                // twice.
                switch (this.chargeStage) {
                    case 0:
                        this.animator.setFrame(chargeFrames[this.facing]);
                        this.refreshFrame();
                        return;
                    case 1:
                        this.animator.setFrame(attackFrames[this.facing]);
                        this.refreshFrame();
                        return;
                    case 2:
                        this.animator.flags |= 0x1000;
                        this.animator.setFrame(chargeFrames[this.facing]);
                        this.refreshFrame();
                        return;
                    default:
                        this.refreshFrame();
                        return;
                }
            case 5:
                if (!this.inCover) {
                    this.animator.setFrame(moveFrames[this.facing]);
                } else {
                    this.animator.setFrame(coverMoveFrames[this.facing]);
                }
                break;
            case 6:
                // The death frame depends on whether death came from takeDamageNoSource.
                if (this.hazardDeath) {
                    this.animator.setFrame(ragCoverFrames[this.facing]);
                    this.animator.flags |= 0x800;
                } else {
                    this.animator.setFrame(ragFrames[this.facing]);
                    this.animator.flags |= 0x800;
                }
                break;
            case 7:
                this.animator.setFrame(walkFrames[this.facing]);
                break;
            case 8:
                this.animator.setFrame(walkFrames2[this.facing]);
                break;
            case 10:
                this.animator.setFrame(bowFrames[this.facing]);
                break;
            case 12:
                if (this.engaged) {
                    this.animator.setFrame(attackFrames[this.facing]);
                } else if (!this.inCover) {
                    this.animator.setFrame(walkFrames2[this.facing]);
                } else {
                    this.animator.setFrame(coverFrames[this.facing]);
                }
                break;
            case 14:
                // States 14 and 15 use fixed frame ids that do not depend on facing.
                this.animator.setFrame(268);
                break;
            case 15:
                this.animator.setFrame(269);
                break;
            case 16:
                this.animator.setFrame(attackFrames[this.facing]);
                this.animator.flags |= 0x800;
                break;
            default:
                break;
        }

        // Every path above either returns after its own refreshFrame or reaches this one.
        this.refreshFrame();
    }

    /**
     * Any change in cover forces state 0, which rebuilds both animation layers for the new
     * pose.
     */
    public final void setInCover(boolean inCover) {
        if (this.inCover != inCover) {
            this.inCover = inCover;
            // setState(0) does nothing when the state is already 0.
            this.setState(0);
        }
    }

    /**
     * Finds a sidestep when the next move is blocked. Floor is probed 1 to 3 cells out on each
     * side of currentPos. When a side has floor, a diagonal step from posX/posY is tried first and
     * then the side step, and the first step that lands on floor is returned.
     */
    private int findFreeDirection(int newPosX, int newPosY, int currentPosX, int currentPosY) {
        int stepSpeed = this.inCover ? this.stepSize >> 1 : this.stepSize;
        // Facing 0 gives dir1 6 and dir2 2, two direction steps either way, and dir3 7 and dir4 1,
        // one step either way.
        int dir1 = (this.facing + 6) % 8;
        int dir2 = (this.facing + 2) % 8;
        int dir3 = (this.facing + 7) % 8;
        int dir4 = (this.facing + 1) % 8;

        // The dir1 side is probed first at each distance, so it wins when both sides are open.
        for (int i = 1; i < 4; i++) {
            if (Game.isFloorAt((currentPosX >> 8) + i * Settings.cellWidth * Game.dirDx[dir1], (currentPosY >> 8) + i * Settings.cellHeight * Game.dirDy[dir1])) {
                if (Game.isFloorAt((this.posX + stepSpeed * Game.sinTable[dir3]) >> 8, (this.posY + stepSpeed * Game.cosTable[dir3]) >> 8)) {
                    return dir3;
                }

                if (Game.isFloorAt((this.posX + stepSpeed * Game.sinTable[dir1]) >> 8, (this.posY + stepSpeed * Game.cosTable[dir1]) >> 8)) {
                    return dir1;
                }
            } else if (Game.isFloorAt((currentPosX >> 8) + i * Settings.cellWidth * Game.dirDx[dir2], (currentPosY >> 8) + i * Settings.cellHeight * Game.dirDy[dir2])) {
                if (Game.isFloorAt((this.posX + stepSpeed * Game.sinTable[dir4]) >> 8, (this.posY + stepSpeed * Game.cosTable[dir4]) >> 8)) {
                    return dir4;
                }

                if (Game.isFloorAt((this.posX + stepSpeed * Game.sinTable[dir2]) >> 8, (this.posY + stepSpeed * Game.cosTable[dir2]) >> 8)) {
                    return dir2;
                }
            }
        }

        return DIR_NONE;
    }

    /**
     * Takes one step toward the next path node each tick. It also turns a low obstacle followed by
     * floor into a jump, and clears the path at the end.
     */
    public final void walkPath() {
        // The path is finished when the index reaches the last node. The path is cleared, a type
        // 16 unit runs its waypoint's script once and marks it -1, and the unit goes idle.
        if (this.pathIndex >= this.pathLength - 1) {
            this.pathIndex = 0;
            this.pathLength = 0;
            Monster mon;
            // The cast only runs for type 16 units. The waypoint script is spawned once, and -1
            // keeps it from spawning again.
            if (this.type == 16 && ((mon = (Monster) this).waypointFlags[mon.waypointIndex] & 512) != 0) {
                if (mon.waypointScripts[mon.waypointIndex] > 0) {
                    Game.scripts.spawnInstance(mon.waypointScripts[mon.waypointIndex], -1);
                    mon.waypointScripts[mon.waypointIndex] = -1;
                }
            }

            // Cover is re-checked at the end of the path before going idle.
            this.setInCover(Game.isCoverAhead(this.posX >> 8, this.posY >> 8, this.facing, this.inCover));
            this.setState(0);
            this.resetAnimation();
        } else {
            int stepSpeed;
            int stepX;
            int stepY;
            // A low obstacle (1) followed by floor (15) turns the next two nodes into one jump
            // (state 7) toward the second node.
            if (this.pathIndex < this.pathLength - 3 && Settings.getCell(this.pathY[this.pathIndex + 1] * Settings.gridCols + this.pathX[this.pathIndex + 1]) == 1 && Settings.getCell(this.pathY[this.pathIndex + 2] * Settings.gridCols + this.pathX[this.pathIndex + 2]) == 15) {
                this.goalX = this.pathX[this.pathIndex + 2] * Settings.cellWidth << 8;
                this.goalY = this.pathY[this.pathIndex + 2] * Settings.cellHeight << 8;
                // Faces from the current node toward the landing node, two nodes ahead.
                this.setDirection(Game.directionOf(this.pathX[this.pathIndex + 2] - this.pathX[this.pathIndex] << 8, this.pathY[this.pathIndex + 2] - this.pathY[this.pathIndex] << 8));
                // Two nodes are skipped because the jump covers both.
                this.pathIndex += 2;
                this.setState(7);
            } else {
                int dir;
                // Steps are halved in cover, and stepX/stepY are each −1, 0 or 1 cells.
                stepSpeed = this.inCover ? this.stepSize >> 1 : this.stepSize;
                stepX = this.pathX[this.pathIndex + 1] - this.pathX[this.pathIndex];
                stepY = this.pathY[this.pathIndex + 1] - this.pathY[this.pathIndex];
                if (this.pathIndex < this.pathLength - 1) {
                    dir = Game.directionOf(this.pathX[this.pathIndex + 1] - this.pathX[this.pathIndex] << 8, this.pathY[this.pathIndex + 1] - this.pathY[this.pathIndex] << 8);
                } else if (this.pathIndex > 0) {
                    dir = Game.directionOf(this.pathX[this.pathIndex] - this.pathX[this.pathIndex - 1] << 8, this.pathY[this.pathIndex] - this.pathY[this.pathIndex - 1] << 8);
                } else {
                    dir = this.currentDirection();
                }

                this.setDirection(dir);
                // 179/256 ~ 1/sqrt(2) for diagonal steps
                if (stepX * stepY != 0) {
                    // With stepSize 4, a diagonal adds 716 per axis, about 2.8 pixels, against
                    // 1024 (4 pixels) for a straight step.
                    this.posX += stepX * stepSpeed * 179;
                    this.posY += stepY * stepSpeed * 179;
                } else {
                    this.posX += stepX * stepSpeed << 8;
                    this.posY += stepY * stepSpeed << 8;
                }

                // The node counts as reached once the position passes its cell origin in the
                // direction of travel.
                if (stepX > 0 && this.posX >> 8 > this.pathX[this.pathIndex + 1] * Settings.cellWidth) {
                    ++this.pathIndex;
                } else if (stepX < 0 && this.posX >> 8 < this.pathX[this.pathIndex + 1] * Settings.cellWidth) {
                    ++this.pathIndex;
                } else if (stepY > 0 && this.posY >> 8 > this.pathY[this.pathIndex + 1] * Settings.cellHeight) {
                    ++this.pathIndex;
                } else if (stepY < 0 && this.posY >> 8 < this.pathY[this.pathIndex + 1] * Settings.cellHeight) {
                    ++this.pathIndex;
                }
            }

            // Checked again so the path is wrapped up on the same tick the last node is reached.
            if (this.pathIndex >= this.pathLength - 1) {
                this.pathIndex = 0;
                this.pathLength = 0;
                Monster mon;
                if (this.type == 16 && ((mon = (Monster) this).waypointFlags[mon.waypointIndex] & 512) != 0) {
                    if (mon.waypointScripts[mon.waypointIndex] > 0) {
                        Game.scripts.spawnInstance(mon.waypointScripts[mon.waypointIndex], -1);
                        mon.waypointScripts[mon.waypointIndex] = -1;
                    }
                }

                this.setInCover(Game.isCoverAhead(this.posX >> 8, this.posY >> 8, this.facing, this.inCover));
                this.setState(0);
                this.resetAnimation();
            }

        }
    }

    /**
     * Converts pixels to cells, fills pathX/pathY and starts path walking. A length of 0 or 1 ends
     * in walkPath on the first tick.
     */
    public final void findPath(int targetX, int targetY) {
        // Only cells 15 and 1 may be crossed.
        int[] passable = new int[]{15, 1};
        this.pathLength = AStarSearch.findPath((this.posX >> 8) / Settings.cellHeight, (this.posY >> 8) / Settings.cellWidth, targetX / Settings.cellHeight, targetY / Settings.cellWidth, this.pathX, this.pathY, passable);
        // Restarts from the first node even if a path was already running.
        this.pathIndex = 0;
        this.setState(5);
    }

    /**
     * Cycles through the filled slots. It needs slotCount > 0.
     */
    public final void nextSlot() {
        // With slotCount 3 and currentSlot 2, the next slot is 0.
        this.selectSlot((this.currentSlot + 1) % this.slotCount);
    }

    /**
     * The palette depends on the level's flag 2 first and then on the weapon type. Outside
     * MODE_MENU this also resets to state 0.
     */
    public final void selectSlot(int slot) {
        this.currentSlot = slot;
        if (this.battle != null) {
            this.battle.updatePhase();
        }

        if (MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2)) {
            this.setPalette(this.levelFlagPalette);
        } else if (this.getWeaponType() == 1) {
            this.setPalette(this.type1Palette);
        } else if (this.getWeaponType() == 2) {
            this.setPalette(this.type2Palette);
        } else {
            this.setPalette(this.basePalette);
        }

        // The level-flag palette wins over any weapon palette.
        if (Game.mode != Game.MODE_MENU) {
            this.setState(0);
        }

    }

    /**
     * Throws if the current slot is empty, so currentSlot must stay below slotCount.
     */
    public final int getWeaponType() {
        return this.slotTypes[this.currentSlot].data[0];
    }

    /**
     * values[0] of the slot's item type, in pixels. inFiringCone compares it with a pixel
     * distance.
     */
    public final int getRange() {
        return this.slotTypes[this.currentSlot].values[0];
    }

    /**
     * Uses one shot and handles it by weapon type. Types 0 and 1 are instant shots with a tracer,
     * type 3 throws a grenade, and type 2 hits every creature in the firing cone.
     */
    private void attack() {
        int targetX = this.battle.posX;
        int targetY = this.battle.posY;
        // The magazine always drops by one. The reserve drops too, except for weapon type 1, whose
        // reserve stays the same.
        --this.loaded[this.currentSlot];
        if (this.getWeaponType() != 1) {
            --this.reserves[this.currentSlot];
        }

        // Lets state 2 time the next refire from this shot.
        this.lastAttackTick = this.tickCount;

        // nearby creatures turn towards the shooter
        for (int j = 0; j < Game.activeCount; j++) {
            // Distance is measured in pixels, because the shift comes before approxDistance.
            // Creatures within 210 pixels get the shooter's facing plus 4.
            int distance = MathUtil.approxDistance(this.posX - Game.enemies[Game.activeEnemies[j]].posX >> 8, this.posY - Game.enemies[Game.activeEnemies[j]].posY >> 8);
            if (distance < 210) {
                Game.enemies[Game.activeEnemies[j]].facing = (this.facing + 4) % 8;
            }
        }

        // Types 0 and 1 hit only battle's target, and only in battle mode 2. Otherwise the shot
        // line just runs forward from the muzzle.
        if (this.getWeaponType() == 0 || this.getWeaponType() == 1) {
            this.battle.randomizeJitter();
            // The sound plays only if the shooter is inside a 480×600 box that starts 120 and 150
            // pixels before the view origin.
            if (MathUtil.pointInRect(this.posX >> 8, this.posY >> 8, Camera.viewX - 120, Camera.viewY - 150, 480, 600)) {
                switch (this.getWeaponType()) {
                    case 0:
                        Game.playSound(19);
                        break;
                    case 1:
                        Game.playSound(15);
                        break;
                    default:
                        break;
                }
            }

            // In mode 2, damage needs a clear path, and the shot line is cut at the first blocking
            // tile.
            if (this.battle.mode == 2) {
                int multiplier = 1;
                // Without a clear path, no damage is dealt, but the tracer is still drawn.
                if (Creature2.isPathClear(this.posX >> 8, this.posY >> 8, this.battle.target.posX >> 8, this.battle.target.posY >> 8, this.battle.target)) {
                    Game.isShotCovered(this.battle.target.posX >> 8, this.battle.target.posY >> 8, this.posX >> 8, this.posY >> 8, true);
                    int previousHealth = this.battle.target.health;
                    byte damage = 0;
                    if (this.type == 2) {
                        // For the player (type 2), damage is data[1] × getDamageMultiplier(). A
                        // power shot uses data[2] instead. Other units hit with their own damage
                        // value, with a percentage chance set by their hitChance field.
                        multiplier = this.battle.getDamageMultiplier();
                        if (this.battle.isHeadShot()) {
                            ++Game.headShotStreak;
                            Game.statsChanged = true;
                        } else {
                            Game.headShotStreak = 0;
                        }
                    } else if (MathUtil.nextRandomBelow(100) < ((Monster) this).hitChance) {
                        damage = ((Monster) this).damage;
                    }

                    // A multiplier of 0 skips power-shot damage. Normal damage is data[1] ×
                    // multiplier: 10 × 2 gives 20.
                    if (this.powerShot && multiplier >= 1) {
                        this.battle.target.applyDamage(this.type == 2 ? this.slotTypes[this.currentSlot].data[2] : damage, this.posX, this.posY);
                    } else {
                        this.battle.target.applyDamage(this.type == 2 ? this.slotTypes[this.currentSlot].data[1] * multiplier : damage, this.posX, this.posY);
                    }

                    // Counts a kill for the player's type 1 weapon when the shot leaves the target
                    // at 0 health or below.
                    if (this == Game.player && this.getWeaponType() == 1 && this.battle.target.health <= 0) {
                        ++Game.pistolKills;
                        Game.statsChanged = true;
                    }

                    // Only non-player shooters queue messages. A kill always queues one, and a
                    // plain hit queues one only when the 120-tick cooldown has run out.
                    if (this != Game.player) {
                        if (this.battle.target.health <= 0) {
                            this.queueMessage(KILL_MESSAGES[MathUtil.nextRandomBelow(KILL_MESSAGES.length)]);
                        } else if (this.battle.target.health != previousHealth && this.messageCooldown == 0) {
                            this.queueMessage(HIT_MESSAGES[MathUtil.nextRandomBelow(HIT_MESSAGES.length)]);
                            this.messageCooldown = 120;
                        }
                    }

                    // The hit effect appears only if health really changed. A multiplier above 1
                    // picks 17 instead of 16.
                    if (this.battle.target.health != previousHealth) {
                        Game.addOneShot(this.battle.posX, this.battle.posY, 8, multiplier > 1 ? 17 : 16);
                    }
                }

                int blockingTile;
                // The tile packs the column in the low 8 bits and the row from bit 16 up, and the
                // shot line ends at that tile's corner.
                if ((blockingTile = Game.traceLineTo(this.posX >> 8, this.posY >> 8, this.battle.target.posX >> 8, this.battle.target.posY >> 8)) != -1) {
                    targetX = Settings.cellWidth * (blockingTile & 255) << 8;
                    targetY = Settings.cellHeight * (blockingTile >> 16) << 8;
                }
            } else {
                // With no target, the shot ends ahead of the muzzle along facing, scaled by 120
                // and 150 against the sin/cos tables.
                targetX = this.posX + (this.muzzleX << 8) + Game.sinTable[this.facing] * 120;
                targetY = this.posY + (this.muzzleY << 8) + Game.cosTable[this.facing] * 150;
            }

            // a random segment of the shot line is drawn as the tracer
            int startX = this.posX + (this.muzzleX << 8);
            int startY = this.posY + (this.muzzleY << 8);
            // The tracer is a random stretch of the line. Reach is 160/256 of the distance, length
            // is 50/256 to 200/256 of reach, and the start is random within what is left. Both
            // values are turned into /256 fractions of the distance.
            int distance = MathUtil.approxDistance(targetX - startX, startY - targetY);
            int reach = distance * 160 >> 8;
            int tracerLength = reach * MathUtil.nextRandomRange(50, 200) >> 8;
            int tracerStart = (MathUtil.nextRandomBelow(reach - tracerLength) << 8) / distance;
            int tracerSpan = (tracerLength << 8) / distance;
            // Example: a distance of 25600 gives a reach of 16000. A length factor of 128 gives
            // 8000, and a start of 4000 gives tracerStart 40 and tracerSpan 80, so the tracer runs
            // from 120/256 to 200/256 of the way.
            this.tracerStartX = startX - ((tracerStart + 80) * (startX - targetX) >> 8);
            this.tracerEndX = startX - ((tracerStart + 80 + tracerSpan) * (startX - targetX) >> 8);
            this.tracerStartY = startY - ((tracerStart + 80) * (startY - targetY) >> 8);
            this.tracerEndY = startY - ((tracerStart + 80 + tracerSpan) * (startY - targetY) >> 8);
            this.showTracer = true;
        }

        if (this.getWeaponType() == 3) {
            // The grenade is thrown from the unit toward battle's aim point.
            Game.addGrenade(this.posX, this.posY, this.battle.posX, this.battle.posY, -(this.muzzleY << 7), this.facing, 0);
        }

        if (this.getWeaponType() == 2) {
            // One sound per shot, however many creatures are hit.
            Game.playSound(22);

            for (int i = 0; i < Game.activeCount; i++) {
                Creature2 obj = Game.enemies[Game.activeEnemies[i]];
                // Each living on-screen creature in the cone with a clear path takes data[1]
                // damage, with no multiplier.
                if (obj.state != 1 && obj.state != 17 && obj.isOnScreen() && this.canHit(obj) && Creature2.isPathClear(this.posX >> 8, this.posY >> 8, obj.posX >> 8, obj.posY >> 8, obj)) {
                    int previousHealth = obj.health;
                    obj.applyDamage(this.slotTypes[this.currentSlot].data[1], this.posX, this.posY);
                    if (obj.health != previousHealth) {
                        Game.addOneShot(this.battle.posX, this.battle.posY, 8, 17);
                    }
                }
            }
        }

    }

    /**
     * The creature is hit only if two points, 10 pixels left and right of it and 15 pixels above,
     * are both inside the firing cone.
     */
    public final boolean canHit(Creature2 creature) {
        if (this.inFiringCone(this.posX, this.posY, this.facing, creature.posX - 2560, creature.posY - 3840) && this.inFiringCone(this.posX, this.posY, this.facing, creature.posX + 2560, creature.posY - 3840)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Range is checked in pixels first. The 16-direction index to the point must then be within
     * two steps of facing × 2, with wraparound.
     */
    private boolean inFiringCone(int fromX, int fromY, int dir, int toX, int toY) {
        if (MathUtil.approxDistance(toX - fromX, toY - fromY) >> 8 > this.getRange()) return false;
        int dir16 = Game.directionOf16(toX - fromX, toY - fromY);
        int facing16 = dir << 1;
        // Differences −2..2 pass, and so do ±14 and ±15 across the wrap. With facing 0, dir16 15
        // (difference 15) passes and dir16 3 fails.
        if (dir16 - facing16 != -2 && dir16 - facing16 != -1 && dir16 - facing16 != 0 && dir16 - facing16 != 1 && dir16 - facing16 != 2 && dir16 - facing16 != 15 && dir16 - facing16 != 14 && dir16 - facing16 != -15 && dir16 - facing16 != -14) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lowers health and records the attacker's direction for the hit effect. Death waits for the
     * end of a jump, and surviving units other than the player may queue a hurt message.
     */
    public final void takeDamage(int damage, int attackerX, int attackerY) {
        if (Game.playerInvulnerable && this.type == 2) {
            return;
        }

        int previousHealth = this.health;
        this.health -= damage;
        // Objective type 6 is re-checked on every hit taken by the player.
        if (this == Game.player) {
            Game.checkObjectives(6);
        }

        // Shows the hit-direction effect for 5 ticks.
        this.hitTimer = 5;
        this.hitDirection = Game.directionOf(attackerX - this.posX, attackerY - this.posY);
        // Type 16 units with flag 2 cannot drop below 1 health.
        if (this.health <= 0 && this.type == 16 && (((Monster) this).flags & 2) != 0) {
            this.health = 1;
        }

        // A unit killed mid-jump keeps jumping and dies on landing through pendingDeath.
        if (this.health <= 0) {
            if (this.state == 7) {
                this.pendingDeath = true;
            } else {
                this.setState(6);
            }
        } else if (this != Game.player) {
            this.queueHurtMessage(previousHealth);
        }

        // Checked after any death, so a unit that just went to state 6 is left there.
        if (this.state == 14) {
            this.setState(0);
        }
    }

    /**
     * Like takeDamage but with no attacker direction, no hit effect, no objective check and no
     * wait for a jump. A kill here picks the hazard death frames.
     */
    public final void takeDamageNoSource(int damage) {
        if (Game.playerInvulnerable && this.type == 2) {
            return;
        }

        int previousHealth = this.health;
        this.health -= damage;
        if (this.health <= 0 && this.type == 16 && (((Monster) this).flags & 2) != 0) {
            this.health = 1;
        }

        if (this.health <= 0) {
            // Set before setState(6) so resetAnimation picks ragCoverFrames.
            this.hazardDeath = true;
            this.setState(6);
        } else if (this != Game.player) {
            this.queueHurtMessage(previousHealth);
        }

        if (this.state == 14) {
            this.setState(0);
        }
    }

    /**
     * Queues a message only when health falls into a lower band: below 30% or below 60% of max.
     * With max 100, 70 to 25 queues a badly hurt message, while 25 to 20 queues nothing.
     */
    private void queueHurtMessage(int previousHealth) {
        if (this.health < this.maxHealth * 3 / 10) {
            if (previousHealth >= this.maxHealth * 3 / 10) {
                this.queueMessage(BADLY_HURT_MESSAGES[MathUtil.nextRandomBelow(BADLY_HURT_MESSAGES.length)]);
            }
        } else if (this.health < this.maxHealth * 6 / 10) {
            if (previousHealth >= this.maxHealth * 6 / 10) {
                this.queueMessage(HURT_MESSAGES[MathUtil.nextRandomBelow(HURT_MESSAGES.length)]);
            }
        } else if (previousHealth == this.maxHealth) {
            // A first-hit message is queued only for a hit from full health that leaves 60% or
            // more.
            this.queueMessage(FIRST_HIT_MESSAGES[MathUtil.nextRandomBelow(FIRST_HIT_MESSAGES.length)]);
        }
    }

    /**
     * setState(4) also resets chargeStage, and chargeStage is set here before the state change.
     */
    public final void beginCharge() {
        this.chargeStage = 0;
        this.setState(4);
    }

    /**
     * Restarts chargeFrames directly without resetAnimation. State 4 then ends when they finish.
     */
    public final void releaseCharge() {
        this.chargeStage = 2;
        this.animator.setFrame(chargeFrames[this.facing]);
    }

    /**
     * Only the first item is attached. Later calls are ignored until gun is cleared.
     */
    public final void attachItem(Hunter item) {
        if (this.gun == null) {
            this.gun = item;
            // Sets bit 1 of panelFlash[4] and adds 28 to panelFlash[5].
            Game.panelFlash[4] = (short) (Game.panelFlash[4] | 1);
            Game.panelFlash[5] += 28;
        }
    }

    /**
     * While chaining and not engaged, this is true whenever battle has a target. Engaged needs the
     * tap point inside a 34×65 box centred on the target's x and ending at its y.
     */
    private boolean isTargetInRange() {
        return this.battle.target != null && (this.chaining && !this.engaged || this.engaged && MathUtil.pointInRect(Camera.viewX + Game.tapX, Camera.viewY + Game.tapY, (this.battle.target.posX >> 8) - 17, (this.battle.target.posY >> 8) - 65, 34, 65));
    }
}
