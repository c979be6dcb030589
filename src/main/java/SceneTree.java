/*
 * Flattens a tree of on-screen node records, read through GameEngine resource accessors, into
 * parallel arrays in pre-order, then lays the nodes out, keeps a list of focusable nodes, reacts
 * to engine input flags and draws sprites, text, fills and borders. activateWithViewport is the
 * entry point: it applies styles, rebuilds the arrays with addNodeTree, allocates sprite
 * renderers, builds the visible list and lays out from the root at slot 0. Each frame, update runs
 * the focused node's action or moves focus, advances animations and sets bit 0 on changed nodes.
 * render then repaints every node when GameEngine.dirty is set, or otherwise only the changed
 * ones, and clears the per-frame bits. A child always follows its parent in the arrays, so
 * nextSibling and subtreeSize derive the structure from childCount alone. A history stack of up to
 * ten root ids lets goBack return to earlier trees.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneTree {
    
    
    /**
     * Slot whose children buildVisibleList collects from; activate resets it to the root slot 0,
     * and action 8 moves it to the focused node.
     */
    private int currentNode;
    /**
     * Stack of root node ids and matching focus indexes, filled by action 1 and popped by goBack;
     * a push is dropped once ten entries are held.
     */
    private int[] historyNodes = new int[10];
    private int[] historyFocus = new int[10];
    private int historySize = 0;
    
    
    /**
     * Position in visibleNodes of the focused node; the value -1 makes isFocused report every node
     * as focused.
     */
    public int focusIndex;
    
    
    public int visibleCount = 0;
    
    
    /**
     * Slot indexes of the nodes the user can move focus between, in collection order; unused
     * entries are -1, and only the first visibleCount entries are meaningful.
     */
    public int[] visibleNodes = new int[60];
    
    
    /**
     * Lookup from positions in a node's string list (entry list 15) to sprite data indexes;
     * loadResources reads it.
     */
    public int[] imageIndices = new int[60];
    
    
    /**
     * Lookup from positions in a node's argument list (entry list 16) to the values handed to
     * FrameTable.setArg.
     */
    public int[] textIndices = new int[60];
    
    
    /**
     * Replacement values for style fields whose bit is set in the style record's mask field; see
     * getShortProperty.
     */
    public int[] mappingTable = new int[60];
    
    
    /**
     * Per-slot x, y, width and height; a slot is null once clearNodes has run, and addNodeTree
     * gives each used slot a fresh zeroed array.
     */
    public int[][] nodeBounds = new int[100][];
    
    
    /**
     * Per-slot state bits: 0 changed since the last render, 1 already repainted this render, 2
     * marked by the visible-list pass, 3 set by setChildFlags, 4 blink-off phase, 5 hidden (layout
     * gives zero size and drawing skips the node), 6 set with 5 on an empty node so collectVisible
     * skips it.
     */
    public int[] nodeFlags = new int[100];
    
    
    /**
     * Sprite renderer per slot, or null when the node has no sprite id or no usable animation.
     */
    private AnimSprite[] nodeRenderers = new AnimSprite[100];
    
    
    /**
     * Slot of each node's parent; addNodeTree never writes the root's entry, so markAncestors
     * stops at slot 0 before reading it.
     */
    private int[] parentIndex = new int[100];
    
    
    /**
     * Resource id of the node in each slot, used by every property read; clearNodes sets used
     * slots to -1.
     */
    public int[] nodeIds = new int[100];
    
    
    /**
     * Number of direct children per slot. Together with pre-order placement, this is the only
     * structural data the traversals need.
     */
    private int[] childCount = new int[100];
    
    
    private int nodeCount;
    
    
    /**
     * Frame counter running from 0 to 12; it drives the blink phase in update.
     */
    private int tickCounter = 0;
    
    /**
     * Viewport rectangle given to activateWithViewport; pinned nodes take it as their bounds,
     * render clips to it, and fillRect clamps to it.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    
    /**
     * Walks the node and its descendants through the resource child lists, not the flattened
     * arrays, so it can run before addNodeTree fills them. It calls GameEngine.resetTile on the
     * style id once for each animation field (3, 6, 0, 2) that holds a non-negative value.
     */
    private void applyStyles(int nodeId) {
        short styleIdx;
        // A node with a positive style id whose mask field has bit 6 set is left alone, and so is
        // its whole subtree, because the recursion below is never reached.
        if (((styleIdx = getShortProperty(nodeId, 5)) > 0 
                && (getShortProperty(nodeId, 1) & 64) != 0)) {
            return;
        }
        
        // styleIdx is tested again in each check, so a node whose style id is 0 or negative resets
        // nothing but still passes the walk on to its children.
        short activeAnim = getShortProperty(nodeId, 3);
        if ((styleIdx > 0 && activeAnim >= 0)) {
            GameEngine.resetTile(styleIdx);
        }
        
        activeAnim = getShortProperty(nodeId, 6);
        if ((styleIdx > 0 && activeAnim >= 0)) {
            GameEngine.resetTile(styleIdx);
        }
        
        activeAnim = getShortProperty(nodeId, 0);
        if ((styleIdx > 0 && activeAnim >= 0)) {
            GameEngine.resetTile(styleIdx);
        }
        
        activeAnim = getShortProperty(nodeId, 2);
        if ((styleIdx > 0 && activeAnim >= 0)) {
            GameEngine.resetTile(styleIdx);
        }
        
        // childCountOf is re-read on every loop test; each read goes back to the resource list, so
        // the bound stays the same across iterations.
        if (childCountOf(nodeId) > 0) {
            for (int i = 0; i < childCountOf(nodeId); i++) {
                applyStyles(childOf(nodeId, i));
            }
        }
    }
    
    /**
     * Reapplies styles for the subtree, then refreshes all tiles once, so refreshAllTiles runs
     * once per call rather than once for each node.
     */
    private void updateNode(int nodeId) {
        applyStyles(nodeId);
        GameEngine.refreshAllTiles();
    }
    
    /**
     * Activates a node tree using the engine's current view position and screen size as the
     * viewport.
     */
    public final void activate(int nodeId, int focusIdx) {
        activateWithViewport(nodeId, focusIdx, GameEngine.viewX, 
                GameEngine.viewY, GameEngine.screenWidth2, GameEngine.screenHeight2);
    }
    
    /**
     * Replaces the whole tree with the one rooted at nodeId and resets focus history; callers that
     * must keep history (goBack, action 1) save historySize and restore it afterwards.
     */
    public final void activateWithViewport(int nodeId, int focusIdx, 
            int vx, int vy, int vw, int vh) {
        viewX = vx;
        viewY = vy;
        viewWidth = vw;
        viewHeight = vh;
        
        // Slot 0 is the root, so the visible list is built and layout starts from the top of the
        // new tree.
        int i = 0;
        currentNode = 0;
        historySize = 0;
        
        // Styles are applied before renderers are created below, so createRenderers reads the
        // tiles the styles have just reset.
        updateNode(nodeId);
        
        // For the listed engine states, tile groups 1 and 5 are set up and refreshed here, before
        // the old renderers are released.
        if ((GameEngine.currentState2 == 64
                || GameEngine.currentState2 == 66
                || GameEngine.currentState2 == 61
                || GameEngine.currentState2 == 60
                || GameEngine.currentState2 == 62
                || GameEngine.currentState2 == 65)) {
            GameEngine.setTileState(1, 4, -1, 17, -1);
            GameEngine.refreshTileGroup(1);
        }
        
        if ((GameEngine.currentState2 == 61
                || GameEngine.currentState2 == 62)) {
            GameEngine.setTileState(5, 4865, -1, 17, -1);
            GameEngine.refreshTileGroup(5);
        }
        
        // releaseRenderers must run before clearNodes, while nodeCount still covers the old slots.
        // Layout must come last because it reads the renderers and the hidden bits that
        // buildVisibleList sets.
        releaseRenderers();
        clearNodes();
        addNodeTree(nodeId);
        createRenderers();
        buildVisibleList(i, focusIdx);
        layoutNode(i);
    }
    
    /**
     * Layout grows bounds from their current values (x and y take a minimum, width and height a
     * maximum), so every slot is zeroed first; otherwise sizes from the last layout would carry
     * over.
     */
    public final void resetNodeBounds() {
        for (int i = 0; i < nodeCount; i++) {
            nodeBounds[i][0] = 0;
            nodeBounds[i][1] = 0;
            nodeBounds[i][3] = 0;
            nodeBounds[i][2] = 0;
        }
        layoutNode(0);
    }
    
    /**
     * Layout runs before the list is rebuilt, so it sees hidden bits from the previous build;
     * moveFocusTo does the two steps in the opposite order.
     */
    public final void resetAndFocus(int focusIdx) {
        resetNodeBounds();
        buildVisibleList(currentNode, focusIdx);
    }
    
    /**
     * Keeps the current nodes and layout but reapplies styles from the root record and replaces
     * every renderer, so changed style tiles or animations take effect.
     */
    public final void rebuild() {
        updateNode(nodeIds[0]);
        releaseRenderers();
        createRenderers();
    }
    
    /**
     * Unlike activate, this leaves no tree behind: hasNodes becomes false and the history is
     * emptied.
     */
    public final void clear() {
        clearNodes();
        historySize = 0;
    }
    
    /**
     * Allocates one renderer per node that has a positive sprite id (style field 5) and a usable
     * animation, and points its animation at the sprite id's tile.
     */
    private void createRenderers() {
        for (int i = 0; i < nodeCount; i++) {
            int nodeId = nodeIds[i];
            short spriteId = getShortProperty(nodeId, 5);
            short animId;
            // Field 3 is the default animation; when it is negative, field 2 is tried instead.
            // layoutNode and renderNode use the same fallback, so measuring and drawing pick the
            // same animation.
            if ((animId = getShortProperty(nodeId, 3)) < 0) {
                animId = getShortProperty(nodeId, 2);
            }
            if (spriteId > 0 && animId >= 0) {
                nodeRenderers[i] = GameEngine.allocSlot();
                nodeRenderers[i].setAnimation(animId);
                nodeRenderers[i].animation = GameEngine.getTile(spriteId);
            }
        }
    }
    
    /**
     * Returns every renderer slot to the engine pool and nulls the references, so later passes
     * that test for null skip nodes without sprites.
     */
    private void releaseRenderers() {
        for (int i = 0; i < nodeCount; i++) {
            GameEngine.releaseSlot(nodeRenderers[i]);
            nodeRenderers[i] = null;
        }
    }
    
    /**
     * Resets every used slot and sets nodeCount to 0; addNodeTree then refills the slots from 0.
     */
    private void clearNodes() {
        for (int i = 0; i < nodeCount; i++) {
            nodeBounds[i] = null;
            nodeFlags[i] = 0;
            if (nodeRenderers[i] != null) {
                GameEngine.releaseSlot(nodeRenderers[i]);
            }
            nodeRenderers[i] = null;
            nodeIds[i] = -1;
        }
        nodeCount = 0;
    }
    
    /**
     * Appends the node at slot nodeCount and then each child's subtree in order, which yields
     * pre-order: the first child sits at parent slot + 1, and each later child follows the
     * previous child's whole subtree. No capacity check is made against the 100 slots.
     */
    private void addNodeTree(int nodeId) {
        int childCount = childCountOf(nodeId);
        int parentIdx = nodeCount;
        
        // Each slot gets a new zeroed bounds array, so layout starts from zero for freshly built
        // trees.
        nodeBounds[parentIdx] = new int[4];
        nodeFlags[parentIdx] = 0;
        nodeRenderers[parentIdx] = null;
        nodeIds[parentIdx] = nodeId;
        this.childCount[parentIdx] = childCount;
        nodeCount++;
        
        for (int i = 0; i < childCount; i++) {
            int childId = childOf(nodeId, i);
            // nodeCount already points at the slot the child will take, so the parent link is
            // written before the recursive call fills that slot.
            this.parentIndex[nodeCount] = parentIdx;
            addNodeTree(childId);
        }
    }
    
    /**
     * Moves focus to another entry of the visible list and rebuilds the list and layout around it.
     * It does nothing when currentNode has no children.
     */
    private void moveFocusTo(int newIndex) {
        if (childCount[currentNode] == 0) {
            return;
        }
        
        // The index is bounded to 0..visibleCount-1 by wrapIndex, so callers can pass focusIndex+1
        // or focusIndex-1 without checking the ends.
        int idx = GameEngine.wrapIndex(newIndex, 0, visibleCount - 1);
        focusIndex = idx;
        buildVisibleList(currentNode, focusIndex);
        // The list is rebuilt before layout, so hidden bits that depend on the new focus are in
        // place when layout zeroes hidden nodes.
        resetNodeBounds();
    }
    
    /**
     * Collects focusable descendants of startNode into visibleNodes and sets bit 2 on every node
     * that counts as marked. It then marks the children that follow the focused node and any
     * ancestors the focused node asks for, and finally hides or shows nodes whose tree flags
     * depend on being marked.
     */
    public final void buildVisibleList(int startNode, int focusIdx) {
        
        for (int i = 0; i < visibleNodes.length; i++) {
            visibleNodes[i] = -1;
        }
        visibleCount = 0;
        
        
        // Bit 2 is recomputed from scratch on every build, so marks from an earlier focus do not
        // linger.
        for (int i = 0; i < nodeCount; i++) {
            int idx = i;
            nodeFlags[idx] &= ~(1 << 2);
        }
        
        
        // The second argument is false because startNode itself is never listed, so its children
        // may be added.
        collectVisible(startNode, false);
        
        
        // A focus of -1 means the first entry. Any other value is used as given, so a caller must
        // pass an index below visibleCount.
        if (focusIdx == -1) {
            focusIndex = 0;
        } else {
            focusIndex = focusIdx;
        }
        
        
        // With nothing collected, the root slot is listed so that visibleNodes[focusIndex] below
        // still names a real node.
        if (visibleNodes[0] == -1) {
            visibleNodes[0] = 0;
        }
        
        
        // children of the focused node that are flagged to follow it get selected as well
        int i = childCount[visibleNodes[focusIndex]];
        // A node's first child is at its slot + 1; later children are reached with nextSibling.
        int j = visibleNodes[focusIndex] + 1;
        
        for (int k = 0; k < i; k++) {
            if (k != 0) {
                j = nextSibling(j);
            }
            
            int treeFlags;
            // Only children with both tree bit 4 and tree bit 0 follow the focused node; others
            // are skipped.
            if (((treeFlags = getProperty(nodeIds[j], 6)) & 1 << 4) == 0
                    || (treeFlags & 1 << 0) == 0) {
                continue;
            }
            
            // A child not yet marked is marked, and its own descendants are collected; this can
            // append further entries to the visible list.
            if ((nodeFlags[j] & (1 << 2)) == 0) {
                int idx = j;
                nodeFlags[idx] |= 1 << 2;
                collectVisible(j, false);
            }
        }
        
        
        // Tree bit 5 on the focused node marks it and climbs through ancestors that carry tree bit
        // 3.
        if ((getProperty(nodeIds[visibleNodes[focusIndex]], 6) & 1 << 5) != 0) {
            markAncestors(visibleNodes[focusIndex]);
        }
        
        // A node with tree bit 6 is hidden while marked and shown otherwise; a node with tree bit
        // 7 (and not 6) is shown only while marked. Nodes with neither bit keep their hidden bit.
        for (int k = 0; k < nodeCount; k++) {
            int treeFlags = getProperty(nodeIds[k], 6);
            if ((treeFlags & 1 << 6) != 0) {
                if (!hasFlag(k, 1 << 2)) {
                    clearHiddenFlag(k, 1 << 5);
                    continue;
                }
            } else {
                if ((treeFlags & 1 << 7) == 0) {
                    continue;
                }
                if (hasFlag(k, 1 << 2)) {
                    clearHiddenFlag(k, 1 << 5);
                    continue;
                }
            }
            setFlagBits(k, 1 << 5, false);
        }
    }
    
    /**
     * Visits the direct children of nodeIdx. When ancestorHidden is false, a child with tree bits
     * 0 and 1 is appended to the visible list, unless node bits 6 or 3 exclude it. A true flag
     * tells the recursion that an ancestor was already appended, so deeper nodes are only marked
     * and never listed.
     */
    private void collectVisible(int nodeIdx, boolean ancestorHidden) {
        int counter = 0;
        int counter2 = childCount[nodeIdx];
        // The first child is at nodeIdx + 1; each later child is found by skipping the previous
        // child's subtree.
        int counter3 = nodeIdx + 1;
        int treeFlags;
        
        while (counter < counter2) {
            if (counter != 0) {
                counter3 = nextSibling(counter3);
            }
            
            // Tree bit 0 marks nodes that take part in selection; nodes without it are passed
            // through only when no ancestor was appended.
            if (((treeFlags = getProperty(nodeIds[counter3], 6)) & 1 << 0) != 0) {
                if (!ancestorHidden) {
                    boolean added = false;
                    // Example: child A has tree bits 0 and 1, and A's child B has tree bits 0 and
                    // 2. A is listed and marked, then B is only marked because A's recursion runs
                    // with the flag true.
                    if ((treeFlags & 1 << 1) != 0 
                            && (nodeFlags[counter3] & 1 << 6) == 0 
                            && (nodeFlags[counter3] & 1 << 3) == 0) {
                        nodeFlags[counter3] |= 1 << 2;
                        // Tree bit 3 on an added child marks its parent chain, starting at
                        // nodeIdx.
                        if ((treeFlags & 1 << 3) != 0) {
                            markAncestors(nodeIdx);
                        }
                        
                        visibleNodes[visibleCount] = counter3;
                        visibleCount++;
                        added = true;
                    }
                    
                    // The recursion gets true only if this child was appended, so an unlisted
                    // child lets its own children be considered.
                    collectVisible(counter3, added);
                } else if ((treeFlags & 1 << 2) != 0) {
                    nodeFlags[counter3] |= 1 << 2;
                    collectVisible(counter3, true);
                }
            
            } else if (!ancestorHidden) {
                collectVisible(counter3, false);
            }
            
            counter++;
        }
    }
    
    /**
     * Marks the node itself, then moves to each parent in turn as long as that parent has tree bit
     * 3. The climb also stops at the root slot, which is marked but whose parent entry is never
     * read.
     */
    private void markAncestors(int nodeIdx) {
        int idx = nodeIdx;
        int idx2;
        
        while (true) {
            nodeFlags[idx] |= 1 << 2;
            
            // The parent slot is read only after the root test, because parentIndex[0] is never
            // written.
            if (idx == 0
                    || (getProperty(nodeIds[idx2 = parentIndex[idx]], 6) & 1 << 3) == 0) {
                return;
            }
            
            idx = idx2;
        }
    }
    
    /**
     * Pops the last saved root id and focus index and reactivates that tree with that focus. It
     * does nothing when the history is empty.
     */
    public final void goBack() {
        if (historySize > 0) {
            int nodeId = historyNodes[--historySize];
            historyNodes[historySize] = -1;
            int focusIdx = historyFocus[historySize];
            historyFocus[historySize] = -1;
            
            // activate empties the history, so the entries left below this one are kept
            int remaining = historySize;
            activate(nodeId, focusIdx);
            historySize = remaining;
        }
    }
    
    public final void step() {
        update(false);
    }
    
    /**
     * Runs one frame: it handles at most one of four engine flags (9 action, 18 and 17 focus
     * moves, 11 back), then updates renderer animations and blink phases, setting bit 0 on each
     * node that will look different. forceReapply, when true or set by handled input, marks the
     * engine dirty for a full repaint and clears keys.
     */
    public final void update(boolean forceReapply) {
        if (GameEngine.hasFlag(1 << 9)) {
            if (focusIndex != -1) {
                // The focused node's action record supplies the action type and two arguments; a
                // node without an action record yields 0, which falls to the default case.
                int nodeId = nodeIds[visibleNodes[focusIndex]];
                int treeAction = getAction(nodeId, 0);
                int arg1 = getAction(nodeId, 1);
                int arg2 = getAction(nodeId, 2);

                switch (treeAction) {
                    case 1:
                        // The current root id and focus are saved before leaving, so goBack can
                        // restore this tree; once the stack is full, the push is skipped but the
                        // activation still happens.
                        if (historySize < 10) {
                            historyNodes[historySize] = nodeIds[0];
                            historyFocus[historySize++] = focusIndex;
                        }
                        // activate empties the history, so the entry just pushed is kept
                        int pushed = historySize;
                        activate(arg1, arg2);
                        historySize = pushed;
                        break;

                    case 3:
                        GameEngine.saveGame(1);
                        GameEngine.musicEnabled = false;
                        break;

                    case 4:
                        activate(arg1, -1);
                        break;

                    case 5:
                        GameEngine.prepareTransition();
                        GameEngine.startGame();
                        break;

                    case 6:
                        GameEngine.changeState(39);
                        break;

                    case 7:
                        clear();
                        GameEngine.popState();
                        break;

                    case 8:
                        // Drills into the focused node: its children become the new visible list,
                        // and focus resets to the first entry.
                        currentNode = visibleNodes[focusIndex];
                        buildVisibleList(currentNode, 0);
                        break;

                    case 10:
                        clear();
                        GameEngine.changeState(arg1);
                        break;

                    case 11:
                        if (arg1 == 1) {
                            GameEngine.isHapticOn = true;
                            GameEngine.isLowMemory = true;
                            GameEngine.playSound(29);
                        } else {
                            GameEngine.isHapticOn = false;
                            GameEngine.isLowMemory = false;
                            GameEngine.handleSoundEvent(29);
                        }
                        GameEngine.changeState(1);
                        break;

                    case 12:
                        clear();
                        GameEngine.exitRequested = true;
                        GameEngine.isUnlockedAll = true;
                        GameEngine.initFlags();
                        GameEngine.resetSave();
                        GameEngine.loadRecord(2);
                        GameEngine.loadSaveData();
                        GameEngine.resetStats();
                        GameEngine.enterScreen(arg1, 6);
                        GameEngine.debugFlag = true;
                        GameEngine.initialized = true;
                        GameEngine.currentTrack = arg1;
                        GameEngine.currentLevel2 = 0;
                        GameEngine.enterState(4);
                        break;

                    case 13:
                        clear();
                        GameEngine.exitRequested = true;
                        GameEngine.isUnlockedAll = true;
                        GameEngine.currentLevel2 = GameEngine.savedLevel;
                        GameEngine.currentLevel = 0;
                        GameEngine.enterScreen(GameEngine.configValues[69], 6);
                        GameEngine.debugFlag = true;
                        GameEngine.initialized = true;
                        GameEngine.currentTrack = GameEngine.configValues[69];
                        GameEngine.currentLevel2 = GameEngine.configValues[69];
                        GameEngine.enterState(4);
                        break;

                    case 14:
                        GameEngine.dialogMode = 3;
                        // Here focusIndex is used directly as an index into the engine's slotCards
                        // array.
                        GameEngine.animDelay4 = GameEngine.slotCards[focusIndex];
                        GameEngine.animDelay2 = GameEngine.hoverItem;
                        GameEngine.pushState(19);
                        break;

                    case 15:
                        GameEngine.pushState(52);
                        break;

                    case 16:
                        GameEngine.changeState(51);
                        break;

                    case 17:
                        GameEngine.prepareTransition();
                        if (arg1 == 0) {
                            GameEngine.resetFrameHits();
                        }
                        if (GameEngine.currentScreen == 7) {
                            GameEngine.initAimSprite();
                            GameEngine.changeState(28);
                            break;
                        }
                        if (GameEngine.soundOn) {
                            GameEngine.undoScroll();
                            GameEngine.soundOn = false;
                        }
                        GameEngine.currentLevel = 5;
                        if (GameEngine.currentScreen == 2) {
                            GameEngine.updateSprites2();
                            GameEngine.showHelp();
                            GameEngine.resetAll(false);
                            GameEngine.clearAll(false);
                            Animal.clearFocus(null);
                        }
                        GameEngine.enterScreen(GameEngine.currentLevel2, 7);
                        GameEngine.enterState(4);
                        break;

                    case 18:
                        GameEngine.prepareTransition();
                        if (arg1 == 0) {
                            GameEngine.resetRound();
                        }
                        if (arg2 == 1) {
                            GameEngine.recordMaxHits();
                        }
                        if (GameEngine.currentScreen == 8) {
                            GameEngine.loadLevelData();
                            GameEngine.changeState(28);
                            break;
                        }
                        if (GameEngine.soundOn) {
                            GameEngine.undoScroll();
                            GameEngine.soundOn = false;
                        }
                        GameEngine.currentLevel = 5;
                        if (GameEngine.currentScreen == 2) {
                            GameEngine.updateSprites2();
                            GameEngine.showHelp();
                            GameEngine.resetAll(false);
                            GameEngine.clearAll(false);
                            Animal.clearFocus(null);
                        }
                        GameEngine.enterScreen(GameEngine.currentLevel2, 8);
                        GameEngine.enterState(4);
                        break;

                    case 19:
                        GameEngine.currentLevel = 8;
                        GameEngine.enterScreen(GameEngine.currentLevel2, 9);
                        GameEngine.enterState(4);
                        break;

                    case 20:
                        GameEngine.enterState(3);
                        break;

                    case 21:
                        GameEngine.dialogMode = arg1;
                        GameEngine.animDelay4 = arg2;
                        GameEngine.animDelay2 = GameEngine.hoverItem;
                        GameEngine.pushState(19);
                        break;

                    case 22:
                        GameEngine.changeState(17);
                        break;

                    case 23:
                        GameEngine.popState();
                        GameEngine.hoverItem = GameEngine.animDelay2;
                        break;

                    default:
                        break;
                }
            }
            // Any handled action forces a full repaint, because most actions replace the tree or
            // change engine state.
            forceReapply = true;
        } else if (GameEngine.hasFlag(1 << 18)) {
            moveFocusTo(focusIndex + 1);
            forceReapply = true;
        } else if (GameEngine.hasFlag(1 << 17)) {
            moveFocusTo(focusIndex - 1);
            forceReapply = true;
        } else if (GameEngine.hasFlag(1 << 11)) {
            goBack();
            forceReapply = true;
        }
        
        // Only nodes with a renderer take part in the animation update.
        for (int i = 0; i < nodeCount; i++) {
            if (nodeRenderers[i] == null || nodeRenderers[i] == null) {
                continue;
            }

            boolean changed = false;
            int nodeId = nodeIds[i];
            int prevFrame = nodeRenderers[i].frameIndex;
            short selectedAnim = getShortProperty(nodeId, 2);
            short hoverAnim = getShortProperty(nodeId, 0);
            short animId;

            // Animation priority: focused uses field 6; marked (bit 2) with tree bit 0 and a
            // positive field 2 uses field 2; bit 3 with a positive field 0 uses field 0;
            // everything else uses the default field 3.
            if (isFocused(i)) {
                animId = getShortProperty(nodeId, 6);
            } else if ((selectedAnim > 0 && (nodeFlags[i] & (1 << 2)) != 0) 
                    && (getProperty(nodeId, 6) & 1 << 0) != 0) {
                animId = selectedAnim;
            } else if (hoverAnim > 0 && (nodeFlags[i] & 1 << 3) != 0) {
                animId = hoverAnim;
            } else {
                animId = getShortProperty(nodeId, 3);
            }

            // Switching only when the id differs keeps a running animation from being restarted
            // every frame.
            if (animId != nodeRenderers[i].animId) {
                nodeRenderers[i].setAnimation(animId);
                changed = true;
            }

            // flushSlot runs for any real animation. The frame index read before it is compared
            // afterwards, so a frame change during this call also counts as a change.
            if (animId != -1) {
                GameEngine.flushSlot(nodeRenderers[i]);
            }

            // A frame change alone is enough to schedule a partial repaint of the node.
            if (prevFrame != nodeRenderers[i].frameIndex) {
                changed = true;
            }

            if (changed) {
                nodeFlags[i] |= 1 << 0;
            }
        }
        
        // tickCounter cycles through 0 to 12, so one blink period is 13 calls.
        tickCounter++;
        tickCounter %= 13;
        
        // blinking text: toggles the blink bit once per 13-tick cycle
        for (int i = 0; i < nodeCount; i++) {
            int nodeId;
            if ((getProperty(nodeId = nodeIds[i], 6) & 1 << 11) == 0 
                    || (nodeFlags[i] & 1 << 5) != 0) {
                continue;
            }
            
            // Only nodes with text (field 7) blink; hidden nodes were skipped above.
            if (getProperty(nodeId, 7) < 0) {
                continue;
            }
            
            boolean blinkOn = (nodeFlags[i] & 1 << 4) != 0;
            boolean toggled = false;
            // Ticks 9 to 12 set bit 4, which makes renderNode skip the node's drawing, and ticks 0
            // to 8 clear it. The node is therefore drawn for 9 ticks out of 13 and blank for 4,
            // and each switch sets bit 0 so its area is repainted.
            if (tickCounter >= 9 && !blinkOn) {
                nodeFlags[i] |= 1 << 4;
                toggled = true;
            } else if (tickCounter < 9 && blinkOn) {
                nodeFlags[i] &= ~(1 << 4);
                toggled = true;
            }
            
            if (toggled) {
                nodeFlags[i] |= 1 << 0;
            }
        }
        
        // Setting dirty makes the next render take the full-repaint path, and clearKeys stops the
        // same input from being handled again.
        if (forceReapply) {
            GameEngine.dirty = true;
            GameEngine.clearKeys();
        }
    }
    
    /**
     * Fills numbered FrameTable slots from the node's two entry lists: list 15 supplies string
     * data through imageIndices, and list 16 supplies arguments through textIndices, both numbered
     * by position in the list. It runs right before the node's text is measured or drawn.
     */
    private void loadResources(int nodeId) {
        int count = GameEngine.countEntries(21, GameEngine.getEntryList(21, 4, nodeId, 15));
        
        for (int i = 0; i < count; i++) {
            byte[] data = GameEngine.getSpriteData(imageIndices[GameEngine.readIntAt(
                    21, GameEngine.getEntryList(21, 4, nodeId, 15), i)]);
            FrameTable.setStringData(data, i);
        }
        
        count = GameEngine.countEntries(21, GameEngine.getEntryList(21, 4, nodeId, 16));
        
        for (int j = 0; j < count; j++) {
            FrameTable.setArg(textIndices[GameEngine.readIntAt(
                    21, GameEngine.getEntryList(21, 4, nodeId, 16), j)], j);
        }
    }
    
    /**
     * Lays out a node and its subtree in place. Size grows from pinned viewport, sprite region,
     * text extent and preferred size. Children are then stacked, sized, stretched and aligned in
     * several passes, and their subtrees are moved with shiftSubtree. It expects bounds that start
     * zeroed (see resetNodeBounds) and hidden bits already set by buildVisibleList.
     */
    private void layoutNode(int nodeIdx) {
        int[] bounds = nodeBounds[nodeIdx];
        int nodeId = nodeIds[nodeIdx];
        
        // Tree bit 17 pins the node to the viewport: it starts with the viewport rectangle, and
        // shiftSubtree never moves it.
        if ((getProperty(nodeId, 6) & 1 << 17) != 0) {
            bounds[0] = viewX;
            bounds[1] = viewY;
            bounds[2] = viewWidth;
            bounds[3] = viewHeight;
        }
        
        // The sprite region is merged as a union with the current box, so a region with negative
        // offsets moves x and y below 0 and widens the node. Tree bit 13 leaves the sprite out of
        // the size.
        if (nodeRenderers[nodeIdx] != null) {
            short animId;
            if ((animId = getShortProperty(nodeId, 3)) < 0) {
                animId = getShortProperty(nodeId, 2);
            }
            if ((getProperty(nodeId, 6) & 1 << 13) == 0) {
                GameEngine.measureRegion(nodeRenderers[nodeIdx].animation, 
                        animId, -1, 0);
                
                bounds[0] = bounds[0] < GameEngine.boundsTemp[0] 
                        ? bounds[0] : GameEngine.boundsTemp[0];
                bounds[1] = bounds[1] < GameEngine.boundsTemp[1] 
                        ? bounds[1] : GameEngine.boundsTemp[1];
                bounds[2] = bounds[2] > GameEngine.boundsTemp[2] 
                        ? bounds[2] : GameEngine.boundsTemp[2];
                bounds[3] = bounds[3] > GameEngine.boundsTemp[3] 
                        ? bounds[3] : GameEngine.boundsTemp[3];
            }
        }
        
        int textResIdx;
        // Text is measured the same way renderNode draws it: wrapped to the width in field 9 and
        // measured in the style's font. The box only grows to fit, never shrinks.
        if ((textResIdx = getProperty(nodeId, 7)) >= 0) {
            int textStyleIdx = getImageIndex(nodeId, 0);
            loadResources(nodeId);
            int maxWidth = getProperty(nodeId, 9);
            byte[] textData = GameEngine.getSpriteData(textResIdx);
            int textWidth = GameEngine.sprites2[textStyleIdx].maxLineWidth(
                    textData, 4096, maxWidth, 0, 0);
            int textHeight = GameEngine.sprites2[textStyleIdx].getTextHeight(
                    textData, textWidth);
            
            if (textWidth > bounds[2]) {
                bounds[2] = textWidth;
            }
            
            if (textHeight > bounds[3]) {
                bounds[3] = textHeight;
            }
        }
        
        // Fields 4 and 5 are minimum width and height; -1 means no minimum and, later, that the
        // child stretches to fill free space.
        int width = getProperty(nodeId, 4);
        int height = getProperty(nodeId, 5);
        
        if (bounds[2] < width) {
            bounds[2] = width;
        }
        
        if (bounds[3] < height) {
            bounds[3] = height;
        }
        
        // A hidden node gets zero size, and its children are not laid out at all.
        if (hasFlag(nodeIdx, 1 << 5)) {
            bounds[2] = 0;
            bounds[3] = 0;
        } else {
            int childCount;
            // Children are placed in four steps: stack them, grow this node to fit, share leftover
            // space among stretching children, then align them against this node's padding.
            if ((childCount = this.childCount[nodeIdx]) > 0) {
                // first pass: lay out children and place them one after another
                int prevIdx = nodeIdx;
                int childIdx = nodeIdx + 1;
                // x and y are saved and set to 0 so that children are first placed relative to
                // this node; the saved origin is applied at the end, or by the parent's shift.
                int savedX = bounds[0];
                int savedY = bounds[1];
                bounds[0] = 0;
                bounds[1] = 0;

                for (int k = 0; k < childCount; k++) {
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    layoutNode(childIdx);
                    int offX = 0;
                    int offY = 0;
                    int childId = nodeIds[childIdx];
                    int parentIdx = parentIndex[childIdx];
                    int parentId = nodeIds[parentIdx];
                    // prevIdx starts at this node, so the first flowing child gets no offset. Each
                    // later flowing child starts at the previous flowing sibling's position plus
                    // its height (vertical) or width (tree bit 12, horizontal). Children with tree
                    // bit 16 or 17 are out of the flow and get only their own offsets.
                    if (prevIdx != parentIdx
                            && (getProperty(childId, 6) & 3 << 16) == 0) {
                        int[] prevBounds = nodeBounds[prevIdx];
                        if ((getProperty(parentId, 6) & 1 << 12) == 0) {
                            offY = prevBounds[3];
                        } else {
                            offX = prevBounds[2];
                        }

                        offX += prevBounds[0];
                        offY += prevBounds[1];
                    }

                    // Fields 0 and 1 add the child's own fixed offset on top of the stacking
                    // position.
                    shiftSubtree(childIdx, offX + getProperty(childId, 0),
                            offY + getProperty(childId, 1));
                    // Out-of-flow children do not become prevIdx, so the next flowing child stacks
                    // after the last flowing one.
                    if ((getProperty(nodeIds[childIdx], 6) & 3 << 16) == 0) {
                        prevIdx = childIdx;
                    }
                }

                // second pass: grow this node to fit its children
                boolean vertical = (getProperty(nodeId, 6) & 1 << 12) == 0;
                int contentW = 0;
                int contentH = 0;
                childIdx = nodeIdx + 1;

                for (int k = 0; k < childCount; k++) {
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    int childId = nodeIds[childIdx];
                    int[] childBounds = nodeBounds[childIdx];
                    // Flowing children without tree bit 14: vertical stacking sums heights and
                    // takes the widest width; horizontal stacking does the reverse. Example:
                    // vertical children 40x20 and 60x30 give 60x50.
                    if ((getProperty(childId, 6) & (3 << 16 | 1 << 14)) == 0) {
                        if (vertical) {
                            if (childBounds[2] > contentW) {
                                contentW = childBounds[2];
                            }

                            contentH += childBounds[3];
                        } else {
                            if (childBounds[3] > contentH) {
                                contentH = childBounds[3];
                            }

                            contentW += childBounds[2];
                        }
                    }
                }

                childIdx = nodeIdx + 1;

                for (int k = 0; k < childCount; k++) {
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    int[] childBounds = nodeBounds[childIdx];
                    int treeFlags;
                    // Overlay children (tree bit 16) without bit 14 only widen the content to
                    // their own size; they do not add to the stacked length.
                    if (((treeFlags = getProperty(nodeIds[childIdx], 6)) & 1 << 16) != 0
                            && (treeFlags & 1 << 14) == 0) {
                        if (childBounds[2] > contentW) {
                            contentW = childBounds[2];
                        }

                        if (childBounds[3] > contentH) {
                            contentH = childBounds[3];
                        }
                    }
                }

                if (contentW > bounds[2]) {
                    bounds[2] = contentW;
                }

                if (contentH > bounds[3]) {
                    bounds[3] = contentH;
                }

                // third pass: share the remaining space among children without a fixed size
                int stretchCount = 0;
                int stretchTotal = 0;
                childIdx = nodeIdx + 1;

                // stretchTotal sums the main-axis sizes of flowing children with no preferred size
                // (-1), while stretchCount counts every flowing child, fixed or not.
                for (int k = 0; k < childCount; k++) {
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    int childId = nodeIds[childIdx];
                    int[] childBounds = nodeBounds[childIdx];
                    if ((getProperty(childId, 6) & 3 << 16) == 0) {
                        if (vertical) {
                            if (getProperty(childId, 5) == -1) {
                                stretchTotal += childBounds[3];
                            }

                            stretchCount++;
                        } else {
                            if (getProperty(childId, 4) == -1) {
                                stretchTotal += childBounds[2];
                            }

                            stretchCount++;
                        }
                    }
                }

                // Example: vertical, height 100, flowing heights 20 (stretch), 30 (fixed) and 10
                // (stretch). stretchTotal is 30 and the count is 3, so share = (100 - 30) / 3 =
                // 23, and the stretch children become 43 and 33.
                int share = vertical ? bounds[3] : bounds[2];
                if (stretchCount != 0) {
                    share = (share - stretchTotal) / stretchCount;
                }

                childIdx = nodeIdx + 1;

                for (int k = 0; k < childCount; k++) {
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    int childId = nodeIds[childIdx];
                    int[] childBounds = nodeBounds[childIdx];
                    int prefW = getProperty(childId, 4);
                    int prefH = getProperty(childId, 5);
                    int childFlags;
                    // A flowing child without a preferred size takes the parent's full cross-axis
                    // size and gains share on the main axis; an overlay child without a preferred
                    // size takes the parent's full size on that axis.
                    if (((childFlags = getProperty(childId, 6)) & 3 << 16) == 0) {
                        if (prefW == -1) {
                            if (vertical) {
                                childBounds[2] = bounds[2];
                            } else {
                                childBounds[2] += share;
                            }
                        }

                        if (prefH == -1) {
                            if (vertical) {
                                childBounds[3] += share;
                            } else {
                                childBounds[3] = bounds[3];
                            }
                        }
                    } else if ((childFlags & 1 << 16) != 0) {
                        if (prefW == -1) {
                            childBounds[2] = bounds[2];
                        }

                        if (prefH == -1) {
                            childBounds[3] = bounds[3];
                        }
                    }
                }

                // Padding (field 3 horizontal, field 2 vertical) is added on both sides only after
                // the children are sized, so stretching uses the unpadded content size.
                bounds[0] = savedX;
                bounds[1] = savedY;
                bounds[2] += getProperty(nodeId, 3) << 1;
                bounds[3] += getProperty(nodeId, 2) << 1;

                // fourth pass: align children inside this node
                int alignFlags = getProperty(nodeId, 6);
                // Padding is only applied to children through the alignment flags below; with no
                // flag set, the offset is 0.
                int padX = getProperty(nodeId, 3);
                int padY = getProperty(nodeId, 2);
                // The origin is this node's own x and y from before its children were placed: the
                // viewport position for a pinned node, and normally 0 for other nested nodes, which
                // are placed by their parents' shifts.
                int originX = savedX;
                int originY = savedY;
                // x and y are zeroed again so the alignment offsets stay relative to this node
                // until the origin shift below.
                bounds[0] = 0;
                bounds[1] = 0;
                int flowSize = 0;
                childIdx = nodeIdx + 1;

                // For each non-pinned child, aligns it on the cross axis (bits 18 to 20 for x, 21
                // to 23 for y: start plus padding, centre, end minus padding) unless the child has
                // tree bit 8. Out-of-flow children are also aligned on the main axis; flowing
                // children add to flowSize instead.
                for (int k = 0; k < this.childCount[nodeIdx]; k++) {
                    int alignX = 0;
                    int alignY = 0;
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    int[] childBounds = nodeBounds[childIdx];
                    int childId;
                    if ((getProperty(childId = nodeIds[childIdx], 6) & 1 << 17) == 0) {
                        if (vertical) {
                            if ((getProperty(childId, 6) & 1 << 8) == 0) {
                                if ((alignFlags & 1 << 18) != 0) {
                                    alignX = padX;
                                } else if ((alignFlags & 1 << 19) != 0) {
                                    // Example: node width 100, child width 40: the child is
                                    // centred at (100 - 40) >> 1 = 30.
                                    alignX = (bounds[2] - childBounds[2]) >> 1;
                                } else if ((alignFlags & 1 << 20) != 0) {
                                    alignX = bounds[2] - childBounds[2] - padX;
                                }
                            }

                            if ((getProperty(childId, 6) & 3 << 16) != 0) {
                                if ((getProperty(childId, 6) & 1 << 8) == 0) {
                                    if ((alignFlags & 1 << 21) != 0) {
                                        alignY = padY;
                                    } else if ((alignFlags & 1 << 22) != 0) {
                                        alignY = (bounds[3] - childBounds[3]) >> 1;
                                    } else if ((alignFlags & 1 << 23) != 0) {
                                        alignY = bounds[3] - childBounds[3] - padY;
                                    }
                                }
                            } else {
                                flowSize += childBounds[3];
                            }
                        } else {
                            if ((getProperty(childId, 6) & 1 << 8) == 0) {
                                if ((alignFlags & 1 << 21) != 0) {
                                    alignY = padY;
                                } else if ((alignFlags & 1 << 22) != 0) {
                                    alignY = (bounds[3] - childBounds[3]) >> 1;
                                } else if ((alignFlags & 1 << 23) != 0) {
                                    alignY = bounds[3] - childBounds[3] - padY;
                                }
                            }

                            if ((getProperty(childId, 6) & 3 << 16) != 0) {
                                if ((getProperty(childId, 6) & 1 << 8) == 0) {
                                    if ((alignFlags & 1 << 18) != 0) {
                                        alignX = padX;
                                    } else if ((alignFlags & 1 << 19) != 0) {
                                        alignX = (bounds[2] - childBounds[2]) >> 1;
                                    } else if ((alignFlags & 1 << 20) != 0) {
                                        alignX = bounds[2] - childBounds[2] - padX;
                                    }
                                }
                            } else {
                                flowSize += childBounds[2];
                            }
                        }
                    }

                    shiftSubtree(childIdx, alignX, alignY);
                }

                // Flowing children are shifted as one block by the same main-axis offset, computed
                // from their combined size. Example: height 100, flowSize 60, centred (bit 22):
                // every flowing child moves down 20.
                childIdx = nodeIdx + 1;

                for (int k = 0; k < this.childCount[nodeIdx]; k++) {
                    if (k != 0) {
                        childIdx = nextSibling(childIdx);
                    }

                    int childId = nodeIds[childIdx];
                    int alignX = 0;
                    int alignY = 0;
                    if ((getProperty(childId, 6) & 3 << 16) == 0) {
                        if (vertical) {
                            if ((alignFlags & 1 << 21) != 0) {
                                alignY = padY;
                            } else if ((alignFlags & 1 << 22) != 0) {
                                alignY = (bounds[3] - flowSize) >> 1;
                            } else if ((alignFlags & 1 << 23) != 0) {
                                alignY = bounds[3] - flowSize - padY;
                            }
                        } else if ((alignFlags & 1 << 18) != 0) {
                            alignX = padX;
                        } else if ((alignFlags & 1 << 19) != 0) {
                            alignX = (bounds[2] - flowSize) >> 1;
                        } else if ((alignFlags & 1 << 20) != 0) {
                            alignX = bounds[2] - flowSize - padX;
                        }
                    }

                    shiftSubtree(childIdx, alignX, alignY);
                }

                // Only the root or a pinned node applies its own origin to its children. Nested
                // nodes leave x and y at 0 because their parent's shiftSubtree moves their whole
                // subtree.
                if (nodeIdx == 0 || (getProperty(nodeId, 6) & 1 << 17) != 0) {
                    childIdx = nodeIdx + 1;

                    for (int k = 0; k < this.childCount[nodeIdx]; k++) {
                        if (k != 0) {
                            childIdx = nextSibling(childIdx);
                        }

                        if ((getProperty(nodeIds[childIdx], 6) & 1 << 17) == 0) {
                            shiftSubtree(childIdx, originX, originY);
                        }
                    }
                }

                // The origin is written back after the children have been shifted; shiftSubtree
                // over a child's range never touches this node's own slot.
                bounds[0] = originX;
                bounds[1] = originY;
            } else if (bounds[2] != 0 && bounds[3] != 0) {
                bounds[2] += getProperty(nodeId, 3) << 1;
                bounds[3] += getProperty(nodeId, 2) << 1;
            }
        }
        
        // A node with a preferred size that still came out empty on that axis is hidden and
        // excluded from focus (bits 5 and 6). These bits are not cleared by buildVisibleList's bit
        // 6 and 7 rules unless those tree flags apply.
        if ((bounds[2] == 0 && getProperty(nodeId, 4) != -1)
                || (bounds[3] == 0 && getProperty(nodeId, 5) != -1)) {
            setFlagBits(nodeIdx, (1 << 6) | (1 << 5), false);
        }
    }
    
    /**
     * Adds the offset to the node and every node in its subtree. Pre-order makes the subtree the
     * contiguous range nodeIdx..nodeIdx+subtreeSize. Pinned nodes (tree bit 17) inside the range
     * keep their position.
     */
    private void shiftSubtree(int nodeIdx, int shiftX, int shiftY) {
        int subtreeLen = subtreeSize(nodeIdx);
        
        for (int idx = nodeIdx; idx < subtreeLen + nodeIdx + 1; idx++) {
            if ((getProperty(nodeIds[idx], 6) & 1 << 17) == 0) {
                nodeBounds[idx][0] += shiftX;
                nodeBounds[idx][1] += shiftY;
            }
        }
    }
    
    /**
     * Draws the tree from the root, clipped to the viewport. Afterwards bits 0 and 1 are cleared
     * on every built slot, so each render starts with no pending changes.
     */
    public final void render(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        renderNode(g, 0, -1);
        
        // Slots past the built tree have null bounds after clearNodes and are skipped.
        for (int i = 0; i < nodeCount; i++) {
            if (nodeBounds[i] != null) {
                int idx = i;
                nodeFlags[idx] &= ~(1 << 0);
                idx = i;
                nodeFlags[idx] &= ~(1 << 1);
            }
        }
    }
    
    /**
     * Draws one node and then its subtree, returning 0 to stop the whole traversal and 1 to
     * continue. focusNodeIdx is -1 for a normal pass. Otherwise it is a slot being repainted: the
     * pass draws only nodes that overlap it and stops on reaching it.
     */
    private int renderNode(Graphics g, int nodeIdx, int focusNodeIdx) {
        int[] bounds = nodeBounds[nodeIdx];
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        int nodeId = nodeIds[nodeIdx];
        int flags = getProperty(nodeId, 6);
        int bgColor = getProperty(nodeId, 10);
        
        // While the engine is not dirty and no level was just loaded, only changed nodes are
        // redrawn, and everything else is only searched for changes.
        if (!GameEngine.dirty && !GameEngine.levelLoaded) {
            // Reaching the target ends the nested repaint before the target is drawn; the outer
            // call then draws the target itself.
            if (nodeIdx == focusNodeIdx) {
                return 0;
            }
            
            // Hidden or blink-off nodes are skipped unless they blink (tree bit 11). A blinking
            // node goes on so its area is repainted in the blank phase.
            if (hasFlag(nodeIdx, (1 << 5) | (1 << 4)) 
                    && (getProperty(nodeId, 6) & 1 << 11) == 0) {
                return 1;
            }
            
            // A changed node not yet repainted this frame first has everything before it in
            // pre-order redrawn inside its own bounds, so stale pixels are covered. Tree bit 15
            // skips that step. Bit 1 keeps the node from being handled twice in one render.
            if ((nodeFlags[nodeIdx] & 1 << 0) != 0 
                    && (nodeFlags[nodeIdx] & 1 << 1) == 0) {
                if ((flags & 1 << 15) == 0) {
                    GameEngine.saveClip(g);
                    g.setClip(x, y, w, h);
                    
                    // When the engine reports an active state and the background colour's alpha
                    // byte is non-zero, the engine's own scene is redrawn under the node first.
                    if (GameEngine.isActiveState() && bgColor >>> 24 != 0) {
                        GameEngine.scrollBackward();
                        if (GameEngine.currentScreen == 6) {
                            GameEngine.renderScene();
                        }
                    }
                    
                    // repaint everything below this node up to the node itself
                    renderNode(g, 0, nodeIdx);
                    GameEngine.restoreClip(g);
                }
                
                nodeFlags[nodeIdx] |= 1 << 1;
            } else if (focusNodeIdx == -1) {
                return renderSubtree(g, nodeIdx, focusNodeIdx);
            }
        }
        
        // During a nested repaint, a node outside the target's bounds is not drawn, but its
        // children are still searched because they can overlap the target.
        if (focusNodeIdx != -1 && !GameEngine.boundsOverlap(
                nodeBounds[focusNodeIdx], bounds)) {
            return renderSubtree(g, nodeIdx, focusNodeIdx);
        }
        
        // Hidden and blink-off nodes return 1 here, so their subtrees are not drawn but the
        // traversal goes on.
        if (hasFlag(nodeIdx, (1 << 5) | (1 << 4))) {
            return 1;
        }
        
        // The current clip is saved into spriteSheetIds; the background fill uses that saved clip
        // intersected with the node's bounds, so it never spills past the active clip.
        GameEngine.saveClip(g, GameEngine.spriteSheetIds);
        
        if (bgColor != -1) {
            GameEngine.bounds3[0] = GameEngine.spriteSheetIds[0];
            GameEngine.bounds3[1] = GameEngine.spriteSheetIds[1];
            GameEngine.bounds3[2] = GameEngine.spriteSheetIds[2];
            GameEngine.bounds3[3] = GameEngine.spriteSheetIds[3];
            GameEngine.intersectBounds(GameEngine.bounds3, bounds, 
                    GameEngine.bounds3);
            fillRect(g, GameEngine.bounds3, bgColor);
        }
        
        boolean isFocused = false;
        if (isFocused(nodeIdx)) {
            isFocused = true;
        }
        
        // Fields 3 and 2 are the same padding values layout added on each side; they offset the
        // sprite and text from the node's top-left corner.
        int offsetX = getProperty(nodeId, 3);
        int offsetY = getProperty(nodeId, 2);
        
        // The sprite is measured again, with the same field 3 then field 2 fallback used by
        // layout, to get the step size for placement and tiling.
        if (nodeRenderers[nodeIdx] != null) {
            int alignX = 0;
            int alignY = 0;
            short animId;
            
            if ((animId = getShortProperty(nodeId, 3)) < 0) {
                animId = getShortProperty(nodeId, 2);
            }
            
            GameEngine.measureRegion(nodeRenderers[nodeIdx].animation, animId, -1, 0);
            
            // Tree bits 10 and 9 stop horizontal and vertical alignment. Those axes are tiled from
            // the padding edge instead.
            if ((getProperty(nodeId, 6) & 1 << 10) == 0) {
                if ((flags & 1 << 19) != 0) {
                    alignX = ((w - GameEngine.boundsTemp[2]) >> 1) - offsetX;
                } else if ((flags & 1 << 20) != 0) {
                    alignX = w - GameEngine.boundsTemp[2] - offsetX;
                }
            }
            
            if ((getProperty(nodeId, 6) & 1 << 9) == 0) {
                if ((flags & 1 << 22) != 0) {
                    alignY = ((h - GameEngine.boundsTemp[3]) >> 1) - offsetY;
                } else if ((flags & 1 << 23) != 0) {
                    alignY = h - GameEngine.boundsTemp[3] - offsetY;
                }
            }
            
            // Untiled sprites give an end one sprite size past the start, so the loops below draw
            // a single copy.
            int startX = x + offsetX + alignX;
            int startY = y + offsetY + alignY;
            int endX = startX + GameEngine.boundsTemp[2];
            int endY = startY + GameEngine.boundsTemp[3];
            
            // stretched sprites are tiled across the whole node
            if ((getProperty(nodeId, 6) & 1 << 10) != 0) {
                endX = x + w - offsetX;
            }
            
            if ((getProperty(nodeId, 6) & 1 << 9) != 0) {
                endY = y + h - offsetY;
            }
            
            // The clip is narrowed to the area the tiles may cover, intersected with the current
            // clip, so partial tiles at the far edge are cut.
            GameEngine.saveClip(g, GameEngine.bounds3);
            
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int clipLeft = startX;
            int clipTop = startY;
            int clipRight = startX + endX - startX;
            int clipBottom = startY + endY - startY;
            
            if (startX < clipX) {
                clipLeft = clipX;
            }
            
            if (startY < clipY) {
                clipTop = clipY;
            }
            
            if (clipRight > clipX + clipWidth) {
                clipRight = clipX + clipWidth;
            }
            
            if (clipBottom > clipY + clipHeight) {
                clipBottom = clipY + clipHeight;
            }
            
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            
            // Example: width 100, padding 5, sprite width 40, tree bit 10: tiles start at x+5,
            // x+45 and x+85, and the clip at x+95 cuts the last one to 10 pixels.
            for (int tileX = startX; tileX < endX; 
                    tileX += GameEngine.boundsTemp[2]) {
                for (int tileY = startY; tileY < endY; 
                        tileY += GameEngine.boundsTemp[3]) {
                    // The palette index from style field 4 is set before every draw.
                    nodeRenderers[nodeIdx].paletteIndex = 
                            getShortProperty(nodeId, 4);
                    nodeRenderers[nodeIdx].draw(g, tileX, tileY);
                }
            }
            
            GameEngine.restoreClipFrom(g, GameEngine.bounds3);
        }
        
        int textIdx;
        // Text is wrapped and measured exactly as in layout, then aligned with the same flags as
        // the sprite; when no alignment flag is set, it starts at the padding corner.
        if ((textIdx = getProperty(nodeId, 7)) >= 0) {
            int fontIdx = getImageIndex(nodeId, 0);
            loadResources(nodeId);
            int textWidth = getProperty(nodeId, 9);
            byte[] fontData = GameEngine.getSpriteData(textIdx);
            int width = GameEngine.sprites2[fontIdx].maxLineWidth(
                    fontData, 4096, textWidth, 0, 0);
            int height = GameEngine.sprites2[fontIdx].getTextHeight(fontData, width);
            int textX = 0;
            int textY = 0;
            
            if ((flags & 1 << 19) != 0) {
                textX = ((w - width) >> 1) - offsetX;
            } else if ((flags & 1 << 20) != 0) {
                textX = w - width - offsetX;
            }
            
            if ((flags & 1 << 22) != 0) {
                textY = ((h - height) >> 1) - offsetY;
            } else if ((flags & 1 << 23) != 0) {
                textY = h - height - offsetY;
            }
            
            // The font set follows the node's state: focused, then marked (bit 2), then bit 3,
            // then default. Image fields 4, 2, 1 and 3 give the matching set.
            if (isFocused) {
                GameEngine.sprites2[fontIdx].setCurrentSet(
                        getImageIndex(nodeId, 4));
            } else if ((nodeFlags[nodeIdx] & 1 << 2) != 0) {
                GameEngine.sprites2[fontIdx].setCurrentSet(
                        getImageIndex(nodeId, 2));
            } else if ((nodeFlags[nodeIdx] & 1 << 3) != 0) {
                GameEngine.sprites2[fontIdx].setCurrentSet(
                        getImageIndex(nodeId, 1));
            } else {
                GameEngine.sprites2[fontIdx].setCurrentSet(
                        getImageIndex(nodeId, 3));
            }
            
            GameEngine.sprites2[fontIdx].drawWrappedText(g, fontData, 
                    x + offsetX + textX, y + offsetY + textY, 
                    4096, width, 0, 0);
            // The shared font is put back to set 0 so that other text drawn with it is not
            // affected.
            GameEngine.sprites2[fontIdx].setCurrentSet(0);
        }
        
        // The clip saved before the fill is restored before the children draw, so they are not
        // limited to this node's sprite clip.
        GameEngine.restoreClipFrom(g, GameEngine.spriteSheetIds);
        // Children draw before the border, so the border lies on top of them; their stop signal is
        // returned after the border is drawn.
        int ret = renderSubtree(g, nodeIdx, focusNodeIdx);
        int frameIdx;
        if ((frameIdx = getProperty(nodeId, 11)) >= 0) {
            // border built from 8 frames: 4 corners, then top, bottom, left and right edges
            GameEngine.saveClip(g, GameEngine.bounds3);
            // The border is clipped only to the full 240x320 area, because its pieces lie outside
            // the node's bounds.
            g.setClip(0, 0, 240, 320);
            FrameTable la = GameEngine.animFrames2[GameEngine.totalScore][13];
            // Each border style uses 8 consecutive frames. Example: style 2 uses frames 16 to 23.
            int base = frameIdx << 3;
            int topInset = la.getFrameHeight(base + 4);
            int bottomInset = la.getFrameHeight(base + 5);
            int leftInset = la.getFrameWidth(base + 6);
            int rightInset = la.getFrameWidth(base + 7);
            int topLeftW = la.getFrameWidth(base);
            int topLeftH = la.getFrameHeight(base);
            // Corners are pulled outward by the edge thicknesses, so the border frames the node's
            // rectangle from outside.
            la.drawFrameAt(g, base, x - leftInset, y - topInset, 0);
            int topRightW = la.getFrameWidth(base + 1);
            int topRightH = la.getFrameHeight(base + 1);
            la.drawFrameAt(g, base + 1, x + w - topRightW + rightInset, 
                    y - topInset, 0);
            int bottomLeftW = la.getFrameWidth(base + 2);
            int bottomLeftH = la.getFrameHeight(base + 2);
            la.drawFrameAt(g, base + 2, x - leftInset, 
                    y + h - bottomLeftH + bottomInset, 0);
            int bottomRightW = la.getFrameWidth(base + 3);
            int bottomRightH = la.getFrameHeight(base + 3);
            la.drawFrameAt(g, base + 3, x + w - bottomRightW + rightInset, 
                    y + h - bottomRightH + bottomInset, 0);
            // Edges are tiled between their corners, and each run is clipped at its end coordinate
            // so the last tile does not overlap the next corner. Both horizontal edges step by the
            // top edge's width, and both vertical edges step by the left edge's height.
            int edgeW = la.getFrameWidth(base + 4);
            int edgeX = x + topLeftW - leftInset;
            int edgeEnd = x + w - topRightW + rightInset;
            g.setClip(0, 0, edgeEnd, 320);

            for (; edgeX < edgeEnd; edgeX += edgeW) {
                la.drawFrameAt(g, base + 4, edgeX, y - topInset, 0);
            }

            edgeX = x + bottomLeftW - leftInset;
            edgeEnd = x + w - bottomRightW + rightInset;
            g.setClip(0, 0, edgeEnd, 320);

            for (; edgeX < edgeEnd; edgeX += edgeW) {
                la.drawFrameAt(g, base + 5, edgeX, y + h, 0);
            }

            int edgeH = la.getFrameHeight(base + 6);
            int edgeY = y + topLeftH - topInset;
            edgeEnd = y + h - bottomLeftH + bottomInset;
            g.setClip(0, 0, 240, edgeEnd);

            for (; edgeY < edgeEnd; edgeY += edgeH) {
                la.drawFrameAt(g, base + 6, x - leftInset, edgeY, 0);
            }

            edgeY = y + topRightH - topInset;
            edgeEnd = y + h - bottomRightH + bottomInset;
            g.setClip(0, 0, 240, edgeEnd);

            for (; edgeY < edgeEnd; edgeY += edgeH) {
                la.drawFrameAt(g, base + 7, x + w, edgeY, 0);
            }

            g.setClip(0, 0, 240, 320);
            GameEngine.restoreClipFrom(g, GameEngine.bounds3);
        }
        
        return ret;
    }
    
    private void fillRect(Graphics g, int[] area, int color) {
        int fillX = area[0];
        int fillY = area[1];
        int fillW = area[2];
        int fillH = area[3];
        int alpha;
        // an alpha byte of 255 leaves the area unfilled, 0 fills it opaque
        if ((alpha = color >>> 24) != 255) {
            // The rectangle is clamped to the viewport before filling, so a background never
            // reaches outside the tree's area.
            if (fillX < viewX) {
                fillX = viewX;
            }
            if (fillY < viewY) {
                fillY = viewY;
            }
            if (fillX + fillW > viewX + viewWidth) {
                fillW = viewX + viewWidth - fillX;
            }
            if (fillY + fillH > viewY + viewHeight) {
                fillH = viewY + viewHeight - fillY;
            }
            // An alpha of 0 draws an opaque rectangle with the clip set to the same area; any
            // other alpha below 255 goes to the engine's translucent fill with the RGB part and
            // that alpha.
            if (alpha == 0) {
                g.setColor(color);
                g.setClip(fillX, fillY, fillW, fillH);
                g.fillRect(fillX, fillY, fillW, fillH);
            } else {
                GameEngine.fillTranslucentRect(g, fillX, fillY, fillW, fillH, 
                        color & 0xffffff, alpha);
            }
        }
    }
    
    /**
     * Renders each direct child in order and returns 0 as soon as one does, so the stop signal
     * from a nested repaint passes up through every level.
     */
    private int renderSubtree(Graphics g, int nodeIdx, int focusNodeIdx) {
        int childCount;
        if ((childCount = this.childCount[nodeIdx]) > 0) {
            int childIdx = nodeIdx + 1;
            
            for (int i = 0; i < childCount; i++) {
                if (i != 0) {
                    childIdx = nextSibling(childIdx);
                }
                
                if (renderNode(g, childIdx, focusNodeIdx) == 0) {
                    return 0;
                }
            }
        }
        return 1;
    }
    
    /**
     * With focusIndex -1, every node counts as focused; otherwise only the node at that list
     * position does.
     */
    private boolean isFocused(int nodeIdx) {
        if (focusIndex == -1) {
            return true;
        }
        return nodeIdx == visibleNodes[focusIndex];
    }
    
    public final boolean hasNodes() {
        return nodeCount != 0;
    }
    
    public final boolean isHistoryEmpty() {
        return historySize == 0;
    }
    
    private boolean hasFlag(int nodeIdx, int flag) {
        return (nodeFlags[nodeIdx] & flag) != 0;
    }
    
    /**
     * Clears bit 5 on the node; the flag argument is not read.
     */
    private void clearHiddenFlag(int nodeIdx, int flag) {
        setFlagBits(nodeIdx, 1 << 5, true);
    }
    
    public final void setFlagBits(int nodeIdx, int flag, boolean clear) {
        int idx = nodeIdx;
        if (clear) {
            nodeFlags[idx] &= ~flag;
        } else {
            nodeFlags[idx] |= flag;
        }
    }
    
    /**
     * Sets bit 3 on every direct child of the node; deeper descendants are left as they are, and
     * the flag and clear arguments are not read.
     */
    public final void setChildFlags(int nodeIdx, int flag, boolean clear) {
        int childCount;
        int j;
        
        if ((childCount = this.childCount[nodeIdx]) > 0) {
            int childIdx = nodeIdx + 1;
            
            for (j = 0; j < childCount; j++) {
                if (j != 0) {
                    childIdx = nextSibling(childIdx);
                }
                
                int childNodeIdx = childIdx;
                int idx = childNodeIdx;
                nodeFlags[idx] |= 1 << 3;
            }
        }
    }
    
    /**
     * Sets or clears bit 5 on each child and every node in its subtree, leaving the node itself
     * unchanged. Each child's subtree is the contiguous range from the child's slot.
     */
    public final void setSubtreeFlags(int nodeIdx, int flag, boolean clear) {
        int i;
        int childCount;
        int j;
        
        if ((childCount = this.childCount[nodeIdx]) > 0) {
            int childIdx = nodeIdx + 1;
            
            for (j = 0; j < childCount; j++) {
                if (j != 0) {
                    childIdx = nextSibling(childIdx);
                }
                
                int childNodeIdx = childIdx;
                int subtreeLen = subtreeSize(childIdx);
                
                for (i = 0; i < subtreeLen + 1; i++) {
                    setFlagBits(childNodeIdx + i, 1 << 5, clear);
                }
            }
        }
    }
    
    /**
     * In pre-order, the next sibling follows the node's whole subtree. Example: slot 1 with 3
     * descendants has its next sibling at slot 5.
     */
    private int nextSibling(int nodeIdx) {
        return nodeIdx + subtreeSize(nodeIdx) + 1;
    }
    
    /**
     * Counts all descendants by walking the children: each child sits right after the previous
     * child's subtree. Example: children A with 2 descendants and B with none give 3 + 1 = 4.
     */
    private int subtreeSize(int nodeIdx) {
        int size = 0;
        int i = 0;
        
        while (i < childCount[nodeIdx]) {
            int childIdx = nodeIdx + size + 1;
            size += subtreeSize(childIdx);
            size++;
            i++;
        }
        
        return size;
    }
    
    /**
     * Linear search for the first slot at or after startIdx holding the resource id, or -1 if no
     * slot holds it.
     */
    public final int indexOfNode(int startIdx, int nodeId) {
        for (int i = startIdx; i < nodeCount; i++) {
            if (nodeIds[i] == nodeId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Position of a slot in the visible list, or -1 if it is not listed.
     */
    public final int visibleIndexOf(int nodeIdx) {
        for (int i = 0; i < visibleCount; i++) {
            if (visibleNodes[i] == nodeIdx) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Reads a field of the node's record, using the width the field is stored in: fields 0, 1, 4,
     * 5 and 9 as short, fields 2, 3 and 11 as byte, and all others as int.
     */
    private static int getProperty(int nodeId, int propType) {
        switch (propType) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 9:
                return GameEngine.readShortAt(21, 4, nodeId, propType);
            case 2:
            case 3:
            case 11:
                return GameEngine.readByteAt(21, 4, nodeId, propType);
            default:
                return GameEngine.readInt(21, 4, nodeId, propType);
        }
    }
    
    /**
     * Reads field actionType (0 type, 1 and 2 arguments) from the node's action record, or returns
     * 0 when the node has no action record.
     */
    private int getAction(int nodeId, int actionType) {
        int actionsIdx;
        if ((actionsIdx = getProperty(nodeId, 13)) >= 0) {
            return GameEngine.readInt(21, 0, actionsIdx, actionType);
        }
        return 0;
    }
    
    /**
     * Child count comes from the node's entry list 14 in the resource, not from the flattened
     * arrays.
     */
    private static int childCountOf(int nodeId) {
        return GameEngine.countEntries(21, 
                GameEngine.getEntryList(21, 4, nodeId, 14));
    }
    
    /**
     * Resource id of the index-th child in the node's entry list 14.
     */
    private static int childOf(int nodeId, int index) {
        return GameEngine.readIntAt(21, GameEngine.getEntryList(21, 4, nodeId, 14), index);
    }
    
    /**
     * Reads a field of the node's style record (field 12), or returns -1 when the node has no
     * style. When the style's mask field has the bit for that field, the stored value is used as
     * an index into mappingTable instead of being returned directly.
     */
    private short getShortProperty(int nodeId, int propType) {
        int resIdx;
        if ((resIdx = getProperty(nodeId, 12)) >= 0) {
            // Mask bits per field: 0 for 5, 1 for 4, 2 for 3, 3 for 6, 4 for 0, 5 for 2. Other
            // fields are never remapped.
            if ((propType == 3 
                    && (GameEngine.readShortAt(21, 2, resIdx, 1) & 1 << 2) != 0)
                    || (propType == 0 
                    && (GameEngine.readShortAt(21, 2, resIdx, 1) & 1 << 4) != 0)
                    || (propType == 2 
                    && (GameEngine.readShortAt(21, 2, resIdx, 1) & 1 << 5) != 0)
                    || (propType == 6 
                    && (GameEngine.readShortAt(21, 2, resIdx, 1) & 1 << 3) != 0)
                    || (propType == 4 
                    && (GameEngine.readShortAt(21, 2, resIdx, 1) & 1 << 1) != 0)
                    || (propType == 5 
                    && (GameEngine.readShortAt(21, 2, resIdx, 1) & 1 << 0) != 0)) {
                return (short) mappingTable[
                        GameEngine.readShortAt(21, 2, resIdx, propType)];
            }
            
            return GameEngine.readShortAt(21, 2, resIdx, propType);
        }
        return -1;
    }
    
    /**
     * Reads byte imgType from the node's image-set record (field 8); a node without one uses
     * record 3.
     */
    private int getImageIndex(int nodeId, int imgType) {
        int imgIdx;
        if ((imgIdx = getProperty(nodeId, 8)) == -1) {
            imgIdx = 3;
        }
        return GameEngine.readByteAt(21, 3, imgIdx, imgType);
    }
    
    public final int getVisibleCount() {
        return visibleCount;
    }
    
    /**
     * Public entry for moving focus to a list position; it behaves exactly like the focus moves in
     * update, including the no-op when currentNode has no children.
     */
    public final void navigateTo(int index) {
        moveFocusTo(index);
    }
}
