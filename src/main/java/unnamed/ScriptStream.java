/*
 * Runs scripts, loaded into a table of up to 64 byte arrays searched by header id, as cooperative
 * instances whose int frames hold the pc, arguments, locals and an operand stack. Each execute
 * call gives every unpaused instance one turn, interpreting opcodes until a yield, call, wait,
 * return or the end of the code. A call pauses the caller and records it as the child's parent. A
 * return or destroy resumes that parent, and destroyed frames are removed when the next pass
 * starts. User opcodes go to the Game handler, which reads operands through nextOperand or
 * nextWord and answers through pushResult.
 */
package unnamed;

public final class ScriptStream {
    /**
     * Script code by slot, in load order. Bytes 0-1 hold the script id as a signed 16-bit value,
     * bytes 2-3 the operand stack depth, byte 4 the argument count and byte 5 the local count, and
     * code starts at byte 6. The field is static, so each constructor call replaces the table for
     * every ScriptStream object.
     */
    private static byte[][] bytecodes;
    /**
     * Slot numbers ordered by ascending script id, so searchScript can binary search them; only
     * the first scriptCount entries are meaningful.
     */
    private int[] sortedSlots;
    public int scriptCount;
    // per frame: [0] pc, [1] script id, [2] argument count, [3] local count, [4] instance id,
    // [5] parent instance id, [6] flags, [7..8] wait data, [9] stack top, then arguments, locals and stack
    public int[][] frames;
    private int frameTop;
    /**
     * Maps a handle slot, which execute iterates and most methods take, to its index in frames.
     * spawnInstance fills both in step, and removeInstance swaps the last one into the gap, so
     * slot j keeps pointing at frame j.
     */
    public int[] instanceHandles;
    /**
     * Running tally of allocated sizes, added to whenever tables and frames are created.
     */
    private long memoryUsed;
    public int instanceCount;
    /**
     * Last instance id handed out. Ids are pre-incremented from 0, so a live instance never has id
     * 0 or -1, and -1 can mean no parent.
     */
    private int nextInstanceId;
    /**
     * Interpreter bits. Bit 1 is held while execute runs, and it makes a nested call return at
     * once. Bit 0 stops dispatch after each opcode. Bit 2 is cleared before each turn, and when
     * set it makes the pass rerun the current slot with a fresh count.
     */
    private int stateFlags;
    public int[] globals;
    /**
     * Handle slot whose turn is running, read by nextOperand, nextWord, pushResult and
     * popArguments.
     */
    private int currentSlot = -1;
    /**
     * Set by opcodes 25 and 26: true for 25, where the handler's operands come from the code bytes
     * rather than the stack.
     */
    private boolean readFromBytecode = false;
    public Game userHandler;
    private int loopIndex;

    /**
     * initTables must come before reset. memoryUsed is zeroed after initTables, so the script
     * table's size is not counted, but the frame and handle arrays made by reset are.
     */
    public ScriptStream() {
        initTables();
        ScriptStream self = this;
        memoryUsed = 0L;
        self.nextInstanceId = 0;
        self.stateFlags = 0;
        self.globals = null;
        reset();
    }

    /**
     * Drops every instance and frame but keeps the loaded scripts; instance ids restart at 1.
     */
    public final void reset() {
        ScriptStream self = this;
        frames = new int[64][];
        for (int i = 0; i < 64; i++) {
            self.frames[i] = null;
        }
        self.frameTop = -1;
        // Counts four bytes per frame reference, so 64 * 4 = 256.
        self.memoryUsed += self.frames.length << 2;
        ScriptStream self2 = this;
        instanceHandles = new int[64];
        self2.instanceCount = 0;
        self2.memoryUsed += self2.instanceHandles.length << 2;
        nextInstanceId = 0;
    }

    /**
     * Loads the bytes for objectId into the next free slot and inserts that slot into sortedSlots
     * by insertion sort. Returns the slot, or -1 when all 64 slots are used. A duplicate id is
     * placed before the existing equal entries, so a lookup may find either one.
     */
    public final int addScript(int objectId) {
        if (scriptCount >= bytecodes.length) {
            return -1;
        }
        bytecodes[scriptCount] = PackStream.readBytes(objectId);
        int pos = 0;
        int key = readShort(bytecodes[scriptCount][0], bytecodes[scriptCount][1]);
        // Finds the first sorted position whose id is not smaller than key. With ids 3 and 9
        // loaded and key 7, pos stops at 1.
        for (; pos < scriptCount && key > readShort(bytecodes[sortedSlots[pos]][0], bytecodes[sortedSlots[pos]][1]); pos++) {
        }
        // Shifts later entries right by one to open pos. In the example, sortedSlots becomes the
        // slot of 3, then the new slot, then the slot of 9.
        for (int j = scriptCount; j > pos; j--) {
            sortedSlots[j] = sortedSlots[j - 1];
        }
        sortedSlots[pos] = scriptCount;
        return scriptCount++;
    }

    private int findScriptSlot(int id) {
        return searchScript(id, 0, scriptCount - 1);
    }

    /**
     * Spawns a top-level instance with no parent and copies args into its argument area, starting
     * at frame index 10. Returns the same 1-based handle as spawnInstance, or -1.
     */
    public final int spawnWithArgs(int id, int extra, int[] args) {
        int handle;
        if ((handle = spawnInstance(id, -1)) == -1) {
            return handle;
        }
        if (args != null) {
            for (int j = 0; j < args.length; j++) {
                // handle - 1 is the slot. Argument j lives at 9 + 1 + j, just past the header
                // words.
                frames[instanceHandles[handle - 1]][j + 9 + 1] = args[j];
            }
        }
        return handle;
    }

    /**
     * Creates a frame for script id with the given parent id and appends it as the last handle
     * slot. Returns the new instanceCount, which is the slot plus one. Returns -1 when the script
     * is unknown, all 64 handles are in use or the frame stack is full.
     */
    public final int spawnInstance(int id, int parentId) {
        int slot = findScriptSlot(id);
        ScriptStream self = this;
        if (slot >= bytecodes.length || slot < 0) {
            return -1;
        }
        if (self.instanceCount >= self.instanceHandles.length) {
            return -1;
        }
        // Frame payload is the stack depth from bytes 2-3 plus the argument and local counts, and
        // the frame adds 10 header words. With depth 8, 2 arguments and 1 local, size is 11 and
        // the array has 21 ints, so the stack fills indices 13 to 20.
        int size = readShort(bytecodes[slot][2], bytecodes[slot][3]) + bytecodes[slot][4] + bytecodes[slot][5];
        ScriptStream self2 = self;
        int created;
        // Frames are capped at 64, the same as handle slots.
        if (self.frameTop + 1 >= 64) {
            created = 0;
        } else {
            self2.frames[++self2.frameTop] = new int[size + 10];
            self2.memoryUsed += size;
            created = 1;
        }
        if (created == 0) {
            return -1;
        }
        // Pairs the new handle slot with the frame just pushed.
        self.instanceHandles[self.instanceCount] = self.frameTop;
        // Execution starts right after the six header bytes.
        self.frames[self.frameTop][0] = 6;
        self.frames[self.frameTop][2] = bytecodes[slot][4];
        self.frames[self.frameTop][3] = bytecodes[slot][5];
        self.frames[self.frameTop][1] = readShort(bytecodes[slot][0], bytecodes[slot][1]);
        self.frames[self.frameTop][4] = ++self.nextInstanceId;
        self.frames[self.frameTop][5] = parentId;
        // Empty stack: the top index points at the last local, or at index 9 when there are no
        // arguments or locals. popValue treats exactly this value as empty.
        self.frames[self.frameTop][9] = 9 + self.frames[self.frameTop][2] + self.frames[self.frameTop][3];
        return ++self.instanceCount;
    }

    /**
     * Sets bit 0, which makes execute skip the instance's turn.
     */
    private void pauseInstance(int slot) {
        frames[instanceHandles[slot]][6] |= 1;
    }

    /**
     * Clears only bit 0; execute clears wait bits 1 and 2 itself.
     */
    private void resumeInstance(int slot) {
        frames[instanceHandles[slot]][6] &= ~1;
    }

    /**
     * Linear scan from slot 0 for a live frame with this instance id; returns its slot, or -1.
     */
    private int findHandleById(int id) {
        for (int j = 0; j < instanceCount; j++) {
            if (frames[instanceHandles[j]] != null && frames[instanceHandles[j]][4] == id) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Marks the instance destroyed (bit 3) and paused, then resumes its parent if the parent is
     * still live. The frame stays in place until the next execute call removes it, so slots do not
     * move during the current pass.
     */
    public final void destroyInstance(int slot) {
        int frameIdx = instanceHandles[slot];
        setFrameFlag(frameIdx, 3);
        pauseInstance(slot);
        int parentSlot;
        if (frames[frameIdx][5] != -1 && (parentSlot = findHandleById(frames[frameIdx][5])) != -1) {
            resumeInstance(parentSlot);
        }
    }

    /**
     * Frees the frame and fills the gap with the top frame. With slots 0..2 mapped to frames 0..2,
     * removing slot 0 moves frame 2 into index 0. The old slot-2 instance becomes slot 0, and
     * instanceCount drops to 2, which keeps slot j paired with frame j.
     */
    public final void removeInstance(int slot) {
        int frameIdx = instanceHandles[slot];
        int parentSlot;
        // Resumes the parent here too, so a removal without a prior destroy still wakes it.
        if (frames[frameIdx][5] != -1 && (parentSlot = findHandleById(frames[frameIdx][5])) != -1) {
            resumeInstance(parentSlot);
        }
        frames[frameIdx] = null;
        // Finds the slot that owns the top frame before frameTop moves.
        int topSlot = -1;
        for (int j = 0; j < instanceCount; j++) {
            if (frameTop == instanceHandles[j]) {
                topSlot = j;
                break;
            }
        }
        // If the freed frame is not the top one, the top frame moves down into it; otherwise the
        // top is simply dropped.
        if (instanceCount > 0 && frameIdx != frameTop) {
            frames[frameIdx] = frames[frameTop--];
            instanceHandles[slot] = frameIdx;
        } else {
            frameTop--;
        }
        // Points the moved instance's slot at its new frame index; when the freed frame was the
        // top one, this rewrites the same value.
        if (topSlot != -1) {
            instanceHandles[topSlot] = frameIdx;
        }
        instanceCount--;
    }

    /**
     * Allocates the 64-slot script table and an empty sort order.
     */
    private void initTables() {
        bytecodes = new byte[64][];
        for (int i = 0; i < 64; i++) {
            bytecodes[i] = null;
        }
        sortedSlots = new int[64];
        scriptCount = 0;
        memoryUsed += bytecodes.length;
    }

    /**
     * Pre-increments the top index in frame[9] and then stores, so the top always names the last
     * pushed value.
     */
    private void pushValue(int frameIdx, int value) {
        frames[frameIdx][++frames[frameIdx][9]] = value;
    }

    /**
     * Pops the top value. When the stack is at its base it returns -1 without moving, so an empty
     * stack reads as -1 and stays empty.
     */
    private int popValue(int frameIdx) {
        if (frames[frameIdx][9] == 9 + frames[frameIdx][2] + frames[frameIdx][3]) {
            return -1;
        }
        return frames[frameIdx][frames[frameIdx][9]--];
    }

    /**
     * Runs one scheduling pass. It removes instances that are both paused and destroyed, wakes
     * waits that have ended, then gives each unpaused instance a turn in slot order.
     */
    public final void execute() {
        if (testBit(stateFlags, 1)) {
            return;
        }
        stateFlags |= 2;
        // Walks backward because removeInstance moves the last slot into the freed one; going from
        // the end, the moved instance has already been checked.
        for (int count = instanceCount - 1; count >= 0; count--) {
            if (frames[instanceHandles[count]] != null && testBit(frames[instanceHandles[count]][6], 0) && testBit(frames[instanceHandles[count]][6], 3)) {
                removeInstance(count);
            }
        }
        // Snapshot of the count, so instances spawned during the pass lie beyond it and first run
        // on the next call.
        int count = instanceCount;
        loopIndex = -1;
        while (++loopIndex < count) {
            currentSlot = loopIndex;
            if (frames[instanceHandles[loopIndex]] != null) {
                // Opcode 45's tick wait: frame[7] is decremented once per pass, and the instance
                // resumes when it reaches 0 or below. A wait of 2 skips one pass and runs on the
                // second; 0 and 1 both run on the next pass.
                if (testBit(frames[instanceHandles[loopIndex]][6], 2) && --frames[instanceHandles[loopIndex]][7] <= 0) {
                    frames[instanceHandles[loopIndex]][6] &= ~4;
                    resumeInstance(loopIndex);
                }
                // Bit 1 is the timed wait set by opcode 44. The frame resumes once the clock has
                // passed the deadline in frame[7] and frame[8].
                if (testBit(frames[instanceHandles[loopIndex]][6], 1) && System.currentTimeMillis() >= ((long) frames[instanceHandles[loopIndex]][7] << 32 | frames[instanceHandles[loopIndex]][8] & 0xFFFFFFFFL)) {
                    frames[instanceHandles[loopIndex]][6] &= ~2;
                    resumeInstance(loopIndex);
                }
                // Rechecked because a wake above may just have cleared the pause bit.
                if (frames[instanceHandles[loopIndex]] != null && !testBit(frames[instanceHandles[loopIndex]][6], 0)) {
                    clearStateFlag((byte) 2);
                    int current = loopIndex;
                    ScriptStream self = this;
                    int frameIdx = instanceHandles[current];
                    // Looks the script up each turn from the id stored in frame[1].
                    int scriptSlot = self.findScriptSlot(self.frames[frameIdx][1]);
                    // frame[0] always stays one byte past the opcode being run. Operand reads
                    // therefore take frame[0]++, and branch offsets are relative to the end of
                    // their operands.
                    int pc = self.frames[frameIdx][0]++;
                    // Only args[0] is used, as scratch space for opcode 46.
                    int[] args = new int[2];
                    if (pc < bytecodes[scriptSlot].length) {
                        fetchLoop:
                        while (true) {
                            // The inner loop runs opcodes until one breaks out of it. Opcode 27 is
                            // a yield that ends the turn with frame[0] already past it, so the
                            // next turn starts at the following opcode.
                            byte opcode = bytecodes[scriptSlot][pc];
                            dispatchLoop:
                            while (opcode != 27) {
                                switch (opcode) {
                                    case 1: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Pushes a signed byte operand.
                                        self.pushValue(frameIdx, bytecodes[scriptSlot][opPos]);
                                        break;
                                    }
                                    case 2: {
                                        int opPos = self.frames[frameIdx][0] += 2;
                                        // Pushes an unsigned 16-bit big-endian operand; bytes 0x12
                                        // 0x34 push 4660.
                                        self.pushValue(frameIdx, (bytecodes[scriptSlot][opPos - 2] & 0xFF) << 8 | bytecodes[scriptSlot][opPos - 1] & 0xFF);
                                        break;
                                    }
                                    case 3: {
                                        int opPos = self.frames[frameIdx][0] += 4;
                                        // Pushes a big-endian 32-bit operand.
                                        self.pushValue(frameIdx, (bytecodes[scriptSlot][opPos - 4] & 0xFF) << 24 | (bytecodes[scriptSlot][opPos - 3] & 0xFF) << 16 | (bytecodes[scriptSlot][opPos - 2] & 0xFF) << 8 | bytecodes[scriptSlot][opPos - 1] & 0xFF);
                                        break;
                                    }
                                    case 4: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Operand n reads frame[10 + n], which indexes the
                                        // arguments first and then the locals.
                                        self.pushValue(frameIdx, self.frames[frameIdx][9 + bytecodes[scriptSlot][opPos] + 1]);
                                        break;
                                    }
                                    case 5: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        int value = self.popValue(frameIdx);
                                        // Pops into argument or local n; an empty stack stores -1.
                                        self.frames[frameIdx][9 + bytecodes[scriptSlot][opPos] + 1] = value;
                                        break;
                                    }
                                    case 6: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Reads a global by signed byte index. globals starts as
                                        // null, so the owner must assign it before any script uses
                                        // opcodes 6 or 7.
                                        self.pushValue(frameIdx, self.globals[bytecodes[scriptSlot][opPos]]);
                                        break;
                                    }
                                    case 7: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        int value = self.popValue(frameIdx);
                                        self.globals[bytecodes[scriptSlot][opPos]] = value;
                                        break;
                                    }
                                    case 8: {
                                        self.popValue(frameIdx);
                                        break;
                                    }
                                    case 9:
                                        self.pushValue(frameIdx, 0 + self.popValue(frameIdx) + self.popValue(frameIdx));
                                        break;
                                    case 10:
                                        // The top is popped first, so this computes the second
                                        // value minus the top. Pushing 7 then 3 gives 0 - 3 + 7 =
                                        // 4.
                                        self.pushValue(frameIdx, 0 - self.popValue(frameIdx) + self.popValue(frameIdx));
                                        break;
                                    case 11:
                                        self.pushValue(frameIdx, 1 * self.popValue(frameIdx) * self.popValue(frameIdx));
                                        break;
                                    case 12: {
                                        int divisor;
                                        // Divides the second value by the top. A zero divisor
                                        // discards the dividend and pushes 268435455 instead of
                                        // throwing.
                                        if ((divisor = self.popValue(frameIdx)) == 0) {
                                            self.popValue(frameIdx);
                                            self.pushValue(frameIdx, 268435455);
                                        } else {
                                            self.pushValue(frameIdx, self.popValue(frameIdx) / divisor);
                                        }
                                        break;
                                    }
                                    case 13: {
                                        int divisor;
                                        // A zero divisor is treated as in opcode 12.
                                        if ((divisor = self.popValue(frameIdx)) == 0) {
                                            self.popValue(frameIdx);
                                            self.pushValue(frameIdx, 268435455);
                                        } else {
                                            self.pushValue(frameIdx, self.popValue(frameIdx) % divisor);
                                        }
                                        break;
                                    }
                                    case 14: {
                                        int value = self.popValue(frameIdx);
                                        int opPos = self.frames[frameIdx][0] += 2;
                                        // The offset is signed and added to frame[0], which
                                        // already sits after the operand. With the opcode at 100
                                        // and offset 5, frame[0] is 103 and the next opcode is
                                        // read at 108. The tested value is pushed back either way.
                                        int offset = readShort(bytecodes[scriptSlot][opPos - 2], bytecodes[scriptSlot][opPos - 1]);
                                        if (value == 0) {
                                            self.frames[frameIdx][0] += offset;
                                        }
                                        self.pushValue(frameIdx, value);
                                        break;
                                    }
                                    case 15: {
                                        int value = self.popValue(frameIdx);
                                        int opPos = self.frames[frameIdx][0] += 2;
                                        int offset = readShort(bytecodes[scriptSlot][opPos - 2], bytecodes[scriptSlot][opPos - 1]);
                                        // Same as opcode 14, but branches when the value is
                                        // nonzero.
                                        if (value != 0) {
                                            self.frames[frameIdx][0] += offset;
                                        }
                                        self.pushValue(frameIdx, value);
                                        break;
                                    }
                                    case 16: {
                                        int opPos = self.frames[frameIdx][0] += 2;
                                        int offset = readShort(bytecodes[scriptSlot][opPos - 2], bytecodes[scriptSlot][opPos - 1]);
                                        // Unconditional relative jump, measured the same way as
                                        // opcode 14.
                                        self.frames[frameIdx][0] += offset;
                                        break;
                                    }
                                    case 17: {
                                        int value = self.popValue(frameIdx);
                                        // Comparisons test the second value against the top and
                                        // push 1 or 0; pushing 5 then 3 makes opcode 17 push 1.
                                        self.pushValue(frameIdx, self.popValue(frameIdx) > value ? 1 : 0);
                                        break;
                                    }
                                    case 18: {
                                        int value = self.popValue(frameIdx);
                                        self.pushValue(frameIdx, self.popValue(frameIdx) >= value ? 1 : 0);
                                        break;
                                    }
                                    case 19: {
                                        int value = self.popValue(frameIdx);
                                        self.pushValue(frameIdx, self.popValue(frameIdx) < value ? 1 : 0);
                                        break;
                                    }
                                    case 20: {
                                        int value = self.popValue(frameIdx);
                                        self.pushValue(frameIdx, self.popValue(frameIdx) <= value ? 1 : 0);
                                        break;
                                    }
                                    case 21: {
                                        int value = self.popValue(frameIdx);
                                        self.pushValue(frameIdx, self.popValue(frameIdx) == value ? 1 : 0);
                                        break;
                                    }
                                    case 22: {
                                        int value = self.popValue(frameIdx);
                                        self.pushValue(frameIdx, self.popValue(frameIdx) != value ? 1 : 0);
                                        break;
                                    }
                                    case 23: {
                                        // Call: the caller pauses and the child gets the caller's
                                        // instance id as its parent. The child's arguments are
                                        // popped from the caller's stack, so the value pushed last
                                        // becomes argument 0.
                                        self.pauseInstance(current);
                                        int opPos = (self.frames[frameIdx][0] += 2) - 1;
                                        int scriptId = readShort(bytecodes[scriptSlot][opPos - 1], bytecodes[scriptSlot][opPos]);
                                        int handleIndex;
                                        if ((handleIndex = self.spawnInstance(scriptId, self.frames[frameIdx][4])) != -1) {
                                            handleIndex--;
                                            // Converts the 1-based result back to a slot before
                                            // looking up the child's frame.
                                            self.popArguments(self.instanceHandles[handleIndex]);
                                        } else {
                                            System.out.println(new StringBuffer().append("FATAL ERROR: Could not spawn instance for ").append(scriptId).append("!").toString());
                                            // No child will return, so the caller goes on after the call.
                                            self.resumeInstance(current);
                                        }
                                        // The turn ends here; the caller resumes when the child
                                        // returns or is destroyed.
                                        break dispatchLoop;
                                    }
                                    case 24: {
                                        int opPos = (self.frames[frameIdx][0] += 2) - 1;
                                        int scriptId = readShort(bytecodes[scriptSlot][opPos - 1], bytecodes[scriptSlot][opPos]);
                                        int handleIndex;
                                        // Spawns with no parent, so the caller keeps running; the
                                        // child takes its arguments the same way as in opcode 23.
                                        if ((handleIndex = self.spawnInstance(scriptId, -1)) != -1) {
                                            handleIndex--;
                                            self.popArguments(self.instanceHandles[handleIndex]);
                                        } else {
                                            System.out.println(new StringBuffer().append("FATAL ERROR: Could not spawn instance for ").append(scriptId).append("!").toString());
                                        }
                                        break;
                                    }
                                    case 25:
                                    case 26: {
                                        if (self.userHandler == null) {
                                            System.out.println("WARNING: UINVOKE without registering the user class!!!");
                                        } else {
                                            // Opcode 25 makes the handler read operands inline
                                            // from the code, and 26 makes it pop them from the
                                            // stack.
                                            self.readFromBytecode = opcode == 25;
                                            int opPos = self.frames[frameIdx][0]++;
                                            // The byte after the opcode selects the handler's
                                            // operation. The handler may advance frame[0] further
                                            // through nextOperand or nextWord.
                                            self.userHandler.runOpcode(bytecodes[scriptSlot][opPos], self);
                                        }
                                        break;
                                    }
                                    case 28: {
                                        // Return: the value goes onto the parent's stack first,
                                        // then every argument in order 0 to n-1. The parent finds
                                        // the last argument on top and the return value beneath
                                        // all of them.
                                        int value = self.popValue(frameIdx);
                                        if (self.frames[frameIdx][5] != -1) {
                                            int parentSlot;
                                            if ((parentSlot = self.findHandleById(self.frames[frameIdx][5])) != -1) {
                                                self.pushValue(self.instanceHandles[parentSlot], value);
                                                for (int j = 0; j < self.frames[frameIdx][2]; j++) {
                                                    self.pushValue(self.instanceHandles[parentSlot], self.frames[frameIdx][j + 9 + 1]);
                                                }
                                            } else {
                                                System.out.print("Could not find the instance for the caller script! ");
                                                System.out.println(self.frames[frameIdx][1]);
                                            }
                                        }
                                        // Destroy marks this frame and resumes the parent, which
                                        // runs on its next turn.
                                        self.destroyInstance(current);
                                        break dispatchLoop;
                                    }
                                    case 29:
                                        break;
                                    case 31: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Pushes a handler option selected by a byte operand.
                                        self.pushValue(frameIdx, self.userHandler.getOption(bytecodes[scriptSlot][opPos]));
                                        break;
                                    }
                                    case 32: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Stores the popped value into the option named by the
                                        // byte operand.
                                        Game.setOption(bytecodes[scriptSlot][opPos], self.popValue(frameIdx));
                                        break;
                                    }
                                    case 33: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Prints charCount code bytes as characters and steps
                                        // frame[0] past them, so execution resumes after the text.
                                        byte charCount = bytecodes[scriptSlot][opPos];
                                        for (int j = 0; j < charCount; j++) {
                                            System.out.print(new StringBuffer().append((char) bytecodes[scriptSlot][self.frames[frameIdx][0]]).append("").toString());
                                            self.frames[frameIdx][0]++;
                                        }
                                        break;
                                    }
                                    case 34: {
                                        int value = self.popValue(frameIdx);
                                        System.out.print(value);
                                        break;
                                    }
                                    case 35:
                                        self.pushValue(frameIdx, self.popValue(frameIdx) & self.popValue(frameIdx));
                                        break;
                                    case 36:
                                        self.pushValue(frameIdx, self.popValue(frameIdx) | self.popValue(frameIdx));
                                        break;
                                    case 37:
                                        self.pushValue(frameIdx, ~self.popValue(frameIdx));
                                        break;
                                    case 38:
                                        self.pushValue(frameIdx, self.popValue(frameIdx) ^ self.popValue(frameIdx));
                                        break;
                                    case 39: {
                                        int left = self.popValue(frameIdx);
                                        int right = self.popValue(frameIdx);
                                        // Logical XOR: pushes 1 when exactly one of the two values
                                        // is zero.
                                        if (left == 0 && right != 0 || left != 0 && right == 0) {
                                            self.pushValue(frameIdx, 1);
                                        } else {
                                            self.pushValue(frameIdx, 0);
                                        }
                                        break;
                                    }
                                    case 40: {
                                        // Logical NOT: any nonzero value gives 0, and zero gives
                                        // 1.
                                        if (self.popValue(frameIdx) != 0) {
                                            self.pushValue(frameIdx, 0);
                                        } else {
                                            self.pushValue(frameIdx, 1);
                                        }
                                        break;
                                    }
                                    case 41: {
                                        int shift = self.popValue(frameIdx);
                                        // Shifts the second value by the top, so pushing 1 then 4
                                        // gives 16. Opcode 42 is an arithmetic shift that keeps
                                        // the sign.
                                        self.pushValue(frameIdx, self.popValue(frameIdx) << shift);
                                        break;
                                    }
                                    case 42: {
                                        int shift = self.popValue(frameIdx);
                                        self.pushValue(frameIdx, self.popValue(frameIdx) >> shift);
                                        break;
                                    }
                                    case 43: {
                                        int instanceId = self.popValue(frameIdx);
                                        // Opcodes 43, 47 and 48 all take an instance id from the
                                        // stack, not a handle slot. An id that no longer exists is
                                        // skipped.
                                        int slot = self.findHandleById(instanceId);
                                        if (slot != -1) {
                                            self.pauseInstance(slot);
                                        }
                                        // Pausing another instance lets this turn continue;
                                        // pausing itself ends the turn.
                                        if (instanceId != self.frames[frameIdx][4]) {
                                            break;
                                        }
                                        break dispatchLoop;
                                    }
                                    case 44: {
                                        // Timed wait: the deadline in milliseconds is split into
                                        // its high and low 32-bit halves in frame[7] and frame[8],
                                        // and bit 1 marks the wait.
                                        long deadline = System.currentTimeMillis() + self.popValue(frameIdx);
                                        self.frames[frameIdx][7] = (int) (deadline >> 32);
                                        self.frames[frameIdx][8] = (int) deadline;
                                        self.setFrameFlag(frameIdx, 1);
                                        self.pauseInstance(current);
                                        break dispatchLoop;
                                    }
                                    case 45: {
                                        // Tick wait: frame[7] holds the number of passes, counted
                                        // down at the top of each pass.
                                        self.frames[frameIdx][7] = self.popValue(frameIdx);
                                        self.setFrameFlag(frameIdx, 2);
                                        self.pauseInstance(current);
                                        break dispatchLoop;
                                    }
                                    case 46: {
                                        int opPos = self.frames[frameIdx][0]++;
                                        // Switch table: a count byte, then a 2-byte key and a
                                        // 2-byte offset per case, then a 4-byte default entry
                                        // whose last two bytes are the default offset. The popped
                                        // value is compared with each key in turn.
                                        byte caseCount = bytecodes[scriptSlot][opPos];
                                        args[0] = self.popValue(frameIdx);
                                        int base = opPos;
                                        int found = 0;
                                        for (int j = base + 1; j < base + caseCount + 1; j++) {
                                            int argPos = (self.frames[frameIdx][0] += 2) - 1;
                                            if (args[0] == readShort(bytecodes[scriptSlot][argPos - 1], bytecodes[scriptSlot][argPos])) {
                                                // On a match, frame[0] sits on the offset, and the
                                                // jump is offset + 1 from there. With the count at
                                                // 101, the second key at 106 and offset 10 at 108,
                                                // the next opcode is read at 119.
                                                self.frames[frameIdx][0] += readShort(bytecodes[scriptSlot][self.frames[frameIdx][0]], bytecodes[scriptSlot][self.frames[frameIdx][0] + 1]) + 1;
                                                found = 1;
                                                break;
                                            }
                                            // Skips this case's offset.
                                            self.frames[frameIdx][0] += 2;
                                        }
                                        if (found == 0) {
                                            // No match: frame[0] is past the cases. This skips the
                                            // 4-byte default entry and adds the offset in its last
                                            // two bytes, relative to the byte after them. With two
                                            // cases starting at 102, frame[0] goes from 110 to
                                            // 114, then to 114 plus the offset read at 112.
                                            self.frames[frameIdx][0] += 4;
                                            self.frames[frameIdx][0] += readShort(bytecodes[scriptSlot][self.frames[frameIdx][0] - 2], bytecodes[scriptSlot][self.frames[frameIdx][0] - 1]);
                                        }
                                        break;
                                    }
                                    case 47: {
                                        int instanceId = self.popValue(frameIdx);
                                        int slot = self.findHandleById(instanceId);
                                        if (slot != -1) {
                                            self.resumeInstance(slot);
                                        }
                                        break;
                                    }
                                    case 48: {
                                        int instanceId = self.popValue(frameIdx);
                                        int slot = self.findHandleById(instanceId);
                                        if (slot != -1) {
                                            self.destroyInstance(slot);
                                        }
                                        // Destroying itself ends the turn; other targets let the
                                        // turn continue.
                                        if (instanceId == self.frames[frameIdx][4]) {
                                            break dispatchLoop;
                                        }
                                        break;
                                    }
                                    case 49: {
                                        // Pushes this instance's own id, for use with opcodes 43,
                                        // 47 and 48.
                                        self.pushValue(frameIdx, self.frames[frameIdx][4]);
                                        break;
                                    }
                                    default: {
                                        System.out.println(new StringBuffer().append("THIS OPERATION IS NOT IMPLEMENTED OR INVALID: ").append(opcode).toString());
                                        break;
                                    }
                                }
                                // With state bit 0 clear, fetches the next opcode at frame[0] and
                                // advances past it. Running past the end of the code destroys the
                                // instance and ends its turn as opcode 27 would.
                                if (!testBit(self.stateFlags, 0)) {
                                    int[] frame = self.frames[frameIdx];
                                    int next = frame[0];
                                    frame[0] = next + 1;
                                    pc = next;
                                    if (next < bytecodes[scriptSlot].length) {
                                        continue fetchLoop;
                                    }
                                    opcode = 27;
                                    self.destroyInstance(current);
                                    continue;
                                }
                                // With state bit 0 set, the turn ends after a single opcode.
                                opcode = 27;
                            }
                            break;
                        }
                    } else {
                        // The pc was already outside the code, so the advance is undone and
                        // frame[0] is left unchanged.
                        self.frames[frameIdx][0]--;
                    }
                    // When the turn has set state bit 2, the count is refreshed and the same slot
                    // runs again; with no instances left, the loop ends.
                    if (testBit(stateFlags, 2)) {
                        count = instanceCount;
                        if (instanceCount > 0) {
                            loopIndex--;
                            continue;
                        }
                        loopIndex = count;
                    }
                }
            }
        }
        // Releases the guard set at the start so the next call can run.
        clearStateFlag((byte) 1);
    }

    /**
     * For the user handler during opcodes 25 and 26. When readFromBytecode is set, it returns the
     * next signed code byte and advances the pc; otherwise it pops the running instance's stack.
     * It only means something while execute has currentSlot set.
     */
    public final int nextOperand() {
        int frameIdx = instanceHandles[currentSlot];
        int scriptSlot = findScriptSlot(frames[frameIdx][1]);
        int value;
        if (readFromBytecode) {
            int pos = frames[frameIdx][0]++;
            value = bytecodes[scriptSlot][pos];
        } else {
            value = popValue(frameIdx);
        }
        return value;
    }

    /**
     * Same as nextOperand, but inline it reads a signed 16-bit big-endian value; from the stack it
     * pops one value.
     */
    public final int nextWord() {
        int frameIdx = instanceHandles[currentSlot];
        int scriptSlot = findScriptSlot(frames[frameIdx][1]);
        int value;
        if (readFromBytecode) {
            int pos = (frames[frameIdx][0] += 2) - 1;
            value = readShort(bytecodes[scriptSlot][pos - 1], bytecodes[scriptSlot][pos]);
        } else {
            value = popValue(frameIdx);
        }
        return value;
    }

    /**
     * Pushes a handler result onto the running instance's stack.
     */
    public final void pushResult(int value) {
        pushValue(instanceHandles[currentSlot], value);
    }

    /**
     * Moves the child's arguments off the running instance's stack, so the first pop, the top,
     * becomes argument 0. A short stack fills the remaining arguments with -1.
     */
    private void popArguments(int frameIdx) {
        for (int j = 0; j < frames[frameIdx][2]; j++) {
            frames[frameIdx][j + 9 + 1] = popValue(instanceHandles[currentSlot]);
        }
    }

    /**
     * Combines two bytes into a signed 16-bit value: the cast sign-extends the high byte before
     * the low byte is ORed in. Bytes 0xFF 0xFE give -2, and 0x01 0x00 give 256.
     */
    private static int readShort(byte high, byte low) {
        return (short) ((high & 0xFF) << 8) | low & 0xFF;
    }

    /**
     * Takes a bit number, not a mask, so clearStateFlag(1) clears the value 2.
     */
    private void clearStateFlag(byte bit) {
        stateFlags &= ~(1 << bit);
    }

    /**
     * Frame flag bits are 0 paused, 1 timed wait, 2 tick wait and 3 destroyed.
     */
    private void setFrameFlag(int frameIdx, int bit) {
        frames[frameIdx][6] |= 1 << bit;
    }

    /**
     * Returns false for bit numbers above 31 instead of letting the shift wrap.
     */
    private static boolean testBit(int value, int bit) {
        if (bit > 31) {
            return false;
        }
        if ((value & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Recursive binary search over sortedSlots[lo..hi] by the id in bytes 0-1; returns the slot or
     * -1. With ids 3, 7, 9 and key 5, mid 1 holds 7, so it searches 0..1. Then mid 0 holds 3, so
     * it searches 1..1, where 7 differs and lo equals hi, giving -1.
     */
    private int searchScript(int key, int lo, int hi) {
        int mid = lo + (hi - lo) / 2;
        if (key == readShort(bytecodes[sortedSlots[mid]][0], bytecodes[sortedSlots[mid]][1])) {
            return sortedSlots[mid];
        }
        if (lo == hi) {
            return -1;
        }
        if (key < readShort(bytecodes[sortedSlots[mid]][0], bytecodes[sortedSlots[mid]][1])) {
            // Keeps mid as the upper bound; since mid is below hi whenever lo is below hi, the
            // range still shrinks.
            return searchScript(key, lo, mid);
        }
        return searchScript(key, mid + 1, hi);
    }
}
