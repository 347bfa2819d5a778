import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Screen
{
    /**
     * Shared by all instances. The constructor resets killCycle only while this is 0 and then sets
     * it nonzero, so later instances keep whatever killCycle the server last sent.
     */
    static int initFlag;
    /**
     * Set to 134 by the first instance and replaced by the "<r>killcycle N" command as N * 1000 /
     * 150 in integer arithmetic, so N = 3 gives 20.
     */
    static int killCycle;
    /**
     * Map size in tiles, copied from bytes 18 and 19 of the map data by loadMap; every cell index
     * is row * mapWidth + col, scaled by 4.
     */
    byte mapWidth;
    byte mapHeight;
    /**
     * Pixel size of the visible map area. loadMap sets it to the smaller of the map's pixel size
     * and the screen size; the combat path sets it to the screen size when no map has been loaded.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Every FrameLibrary on the map. Ids below 1000 are moved by handleKey, and ids from 1000 are
     * the ones interact answers for. paint reorders the vector by row on every frame, so indices
     * are not stable between ticks.
     */
    private Vector npcs=new Vector();
    /**
     * Id of the NPC the player controls, set by the "<r>walk" and "<r>follow" commands; player
     * caches the matching object.
     */
    private short playerId;
    /**
     * Frame number of the last player move started from a key, or -1 when no move is being
     * repeated. handleKey uses it to repeat a held direction and to take one final step after
     * release.
     */
    private volatile int moveTimer;
    /**
     * backBuffer is scratch space: paint copies the shifted frontBuffer into it, redraws the
     * exposed tiles and then swaps the two, so frontBuffer holds the tiles for lastScrollX and
     * lastScrollY.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private Image frontBuffer;
    private Graphics frontGraphics;
    /**
     * 0 lets key presses move the player. "<r>follow" sets -3 and "<r>stop" sets -4; loadMap keeps
     * -4 and resets any other value to 0.
     */
    byte state;
    int monsterId;
    /**
     * Cursor left behind by readInt and readString. Packet parsing passes it back in as the next
     * start position, so each read continues where the previous one ended.
     */
    private int readPos;
    /**
     * Pixel position of the view's top-left corner on the map, kept by setScroll between 0 and the
     * map's pixel size minus the view size.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Scroll position that frontBuffer was rendered for. When it differs from scrollX or scrollY,
     * paint shifts the buffer instead of redrawing every tile.
     */
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Autotile sets selected by the low nibble (0 to 14) of a cell's first byte. The value 15
     * means the cell uses a single tile from tileImages instead.
     */
    private ImageData[] tileSets;
    /**
     * Extra animation frames per tile id: a tile t with frameCounts[t] = 2 cycles through t, t + 1
     * and t + 2.
     */
    private byte[] frameCounts;
    private short[] tileIds;
    /**
     * Horizontal sheets of 16 tiles, each 16 pixels square, so tile t lies in sheet t / 16 at
     * column t % 16.
     */
    private Image[] tileImages;
    /**
     * 12-byte doodad records copied from the map data. loadMap overwrites byte 0 of each with the
     * index of its image in doodadImages.
     */
    private byte[] doodads;
    private Vector doodadImages;
    /**
     * 4 bytes per event: column, row and a 16-bit little-endian event value. Packet type 29 edits
     * or appends entries.
     */
    private byte[] tileEvents;
    /**
     * 4 bytes per cell in row order. Byte 0 holds the tile set in its low nibble and a height in
     * its high nibble, byte 1 holds the edge flags or a plain tile, byte 2 holds the overlay tile
     * (255 for none), and byte 3 holds flags whose bit 7 moves the overlay above the NPCs.
     */
    byte[] tileMap;
    /**
     * [col, row] byte pairs of cells that animate. paint redraws these straight onto the screen
     * each frame because the cached tile buffer only changes on scroll.
     */
    private Vector animatedTiles=new Vector();
    /**
     * Cached result of findNpc(playerId), looked up lazily and replaced by walk and follow.
     */
    private FrameLibrary player;
    /**
     * Translation applied to all of paint. loadMap uses it to centre maps smaller than the screen,
     * and the shake script step swings it by 2 pixels.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Non-null while a story is playing. It holds the raw "<a>" lines still to run, and handleKey
     * sets it back to null once the last line is done.
     */
    private Vector storyQueue;
    /**
     * The timed script step in progress, or null. Element 0 is the kind (1 shake, 2 pan, 3 text, 4
     * wait, 5 set by the 'a' command), element 1 is the frames left, and further elements hold the
     * kind's targets. Kind 5 is not ended by handleKey; renderTiles clears it.
     */
    private int[] scriptState;
    /**
     * Argument stored by the 'n' script command and appended to the "storyend" message when the
     * queue runs dry.
     */
    private String pendingStory;
    /**
     * When non-null, paint covers the whole screen with a tiled strip; the 't' script command sets
     * or clears it.
     */
    private String overlayTag;
    
    /**
     * Only the first construction, while initFlag is still 0, gives killCycle its starting value.
     */
    public TileMap()
    {
        if(TileMap.initFlag==0)
        {
            TileMap.killCycle=134;
            TileMap.initFlag=-200;
        }
    }
    
    /**
     * Runs one tick of map logic and returns the key if it was not used, or -1000 when it was. A
     * playing story swallows the key and drives the script. NPC movement and camera follow run
     * next. Then the key, if still present, is mapped to a command or a player move, and the
     * held-key timer may repeat the last move.
     */
    public final int handleKey(int key)
    {
        // While a story plays, input never reaches the player: key is forced to -1000 at the end
        // of this block whatever the script does.
        if(this.storyQueue != null)
        {
            if(this.scriptState != null)
            {
                if(this.scriptState[0] == 1)
                {
                    // screen shake: jiggle the horizontal offset every frame
                    if((MainCanvas.frameCount & 0x1) == 0x0)
                    {
                        // Even and odd frames alternate between the saved offset plus and minus 2,
                        // so the map shakes 2 pixels each way around where it was.
                        this.offsetX = this.scriptState[2] + 2;
                    }
                    else
                    {
                        this.offsetX = this.scriptState[2] - 2;
                    }
                    // Element 1 counts the remaining frames. Restoring the saved offset at the end
                    // keeps the map from staying shifted.
                    --this.scriptState[1];
                    if(this.scriptState[1] <= 0)
                    {
                        this.offsetX = this.scriptState[2];
                        this.scriptState = null;
                    }
                }
                else if(this.scriptState[0] == 2)
                {
                    if(this.scriptState[1] <= 0)
                    {
                        this.setScroll(this.scriptState[2], this.scriptState[3]);
                        this.scriptState = null;
                    }
                    else
                    {
                        // Each frame covers the remaining distance divided by the frames left.
                        // Panning scrollX from 0 to 64 over 4 frames gives 16, 32, 48 and 64. The
                        // zero count then snaps to the exact target and ends the step, which also
                        // finishes a pan whose target setScroll had clamped.
                        this.setScroll(this.scrollX + (this.scriptState[2] - this.scrollX) / this.scriptState[1], this.scrollY + (this.scriptState[3] - this.scrollY) / this.scriptState[1]);
                        --this.scriptState[1];
                    }
                }
                else if(this.scriptState[0] == 3)
                {
                    // A text step ends when its counter reaches exactly 0, clearing the dialog. A
                    // duration of -1 only moves further down and never hits 0, so such text stays
                    // until the dialog lines are emptied elsewhere, which the check below detects.
                    --this.scriptState[1];
                    if(this.scriptState[1] == 0)
                    {
                        MainCanvas.gameView.lines.removeAllElements();
                        MainCanvas.gameView.active = false;
                        this.scriptState = null;
                    }
                    if(MainCanvas.gameView.lines.size() == 0)
                    {
                        this.scriptState = null;
                    }
                }
                else if(this.scriptState[0] == 4)
                {
                    // A wait step ends once its counter falls to 0 or below.
                    --this.scriptState[1];
                    if(this.scriptState[1] <= 0)
                    {
                        this.scriptState = null;
                    }
                }
            }
            int result;
            if(this.scriptState == null)
            {
                if(this.storyQueue.size() > 0)
                {
                    // run script lines until one of them starts a timed step
                    do
                    {
                        // Script lines keep the command letter at index 3 and the arguments from
                        // index 5, so "<a>w 10" is a 10-frame wait.
                        final String line = (String)this.storyQueue.firstElement();
                        final char command;
                        if((command = line.charAt(3)) == 's')
                        {
                            final int space = line.indexOf(" ", 5);
                            int duration;
                            // For "<a>s 40 hello" the text shows for 40 frames. A duration of 0 or
                            // less becomes -1, which holds the text until its lines are gone.
                            // Input is unlocked while the text shows.
                            if((duration = Integer.parseInt(line.substring(5, space))) <= 0)
                            {
                                duration = -1;
                            }
                            this.scriptState = new int[2];
                            this.scriptState[0] = 3;
                            this.scriptState[1] = duration;
                            final String text;
                            if((text = line.substring(space + 1)).startsWith("<pmg"))
                            {
                                MainCanvas.gameView.showPortrait(text);
                            }
                            else
                            {
                                MainCanvas.gameView.showText(text);
                            }
                            MainCanvas.inputLocked = false;
                        }
                        else if(command == 'k')
                        {
                            this.scriptState = new int[4];
                            this.scriptState[0] = 1;
                            // A shake count below 1 falls back to 4 frames. The current offset is
                            // saved in element 2 so it can be restored.
                            if((this.scriptState[1] = Integer.parseInt(line.substring(5))) < 1)
                            {
                                this.scriptState[1] = 4;
                            }
                            this.scriptState[2] = this.offsetX;
                            MainCanvas.inputLocked = true;
                        }
                        else if(command == 'f' || command == 'z')
                        {
                            final int space = line.indexOf(" ", 5);
                            this.scriptState = new int[4];
                            this.scriptState[0] = 2;
                            // Format "<a>f frames x y" or "<a>z frames x y", with x and y in
                            // tiles; a frame count below 1 becomes 4.
                            if((this.scriptState[1] = Integer.parseInt(line.substring(5, space))) < 1)
                            {
                                this.scriptState[1] = 4;
                            }
                            final int space2 = line.indexOf(" ", space + 1);
                            this.scriptState[2] = Integer.parseInt(line.substring(space + 1, space2));
                            this.scriptState[3] = Integer.parseInt(line.substring(space2 + 1));
                            if(command == 'z')
                            {
                                // pan by a number of tiles from the current view
                                this.scriptState[2] = (this.scriptState[2] << 4) + this.scrollX;
                                this.scriptState[3] = (this.scriptState[3] << 4) + this.scrollY;
                            }
                            else
                            {
                                // pan so that the given tile is centred
                                this.scriptState[2] = (this.scriptState[2] << 4) - this.viewWidth / 2;
                                // With a 176 by 208 view, "<a>f 4 10 5" aims at 160 - 88 = 72 and
                                // 80 - 104 = -24; setScroll later clamps the negative y to 0.
                                this.scriptState[3] = (this.scriptState[3] << 4) - this.viewHeight / 2;
                            }
                            // pan along one axis at a time
                            if(this.scriptState[2] != this.scrollX)
                            {
                                // When x changes, the y target is replaced by the current scrollY,
                                // so the y part of that line is dropped. A pan that changes only y
                                // keeps its y target.
                                this.scriptState[3] = this.scrollY;
                            }
                            MainCanvas.inputLocked = true;
                        }
                        else if(command == 'c')
                        {
                            // Format "<a>c name sprite facing id x y". Like 'n', 'd', 'm', 'p',
                            // 'l' and 't', this sets no timed step, so the loop goes straight on
                            // to the next line in the same tick.
                            final int space1 = line.indexOf(" ", 5);
                            final String name = line.substring(5, space1);
                            final int space2 = line.indexOf(" ", space1 + 1);
                            final int spriteId = Integer.parseInt(line.substring(space1 + 1, space2));
                            final int space3 = line.indexOf(" ", space2 + 1);
                            final int facing = Integer.parseInt(line.substring(space2 + 1, space3));
                            final int space4 = line.indexOf(" ", space3 + 1);
                            final int npcId = Integer.parseInt(line.substring(space3 + 1, space4));
                            final int space5 = line.indexOf(" ", space4 + 1);
                            this.addNpc(name, spriteId, facing, npcId, Integer.parseInt(line.substring(space4 + 1, space5)), Integer.parseInt(line.substring(space5 + 1)));
                        }
                        else if(command == 'n')
                        {
                            // The stored text is sent with "storyend" when the queue empties.
                            this.pendingStory = line.substring(5);
                        }
                        else if(command == 'd')
                        {
                            // Removes the first NPC with the given id.
                            this.removeNpc(Integer.parseInt(line.substring(5)));
                        }
                        else if(command == 'm')
                        {
                            // Format "<a>m id steps". The id is everything between index 5 and the
                            // last space, and the steps text is appended to that NPC's route. An
                            // unknown id still locks input.
                            final int lastSpace = line.lastIndexOf(' ');
                            final FrameLibrary npc;
                            if((npc = this.findNpc(Integer.parseInt(line.substring(5, lastSpace)))) != null)
                            {
                                if(npc.route == null)
                                {
                                    npc.route = "";
                                }
                                npc.route += line.substring(lastSpace + 1);
                            }
                            MainCanvas.inputLocked = true;
                        }
                        else if(command == 'a')
                        {
                            // Sends the argument to the server with a "~t l " prefix and parks the
                            // queue on a kind-5 step. handleKey never ends that kind, so the queue
                            // resumes only after something calls renderTiles, which clears
                            // scriptState.
                            MainCanvas.sendCommand("~t l " + line.substring(5));
                            MainCanvas.inputLocked = true;
                            this.scriptState = new int[2];
                            this.scriptState[0] = 5;
                        }
                        else if(command == 'w')
                        {
                            this.scriptState = new int[2];
                            this.scriptState[0] = 4;
                            this.scriptState[1] = Integer.parseInt(line.substring(5));
                            MainCanvas.inputLocked = true;
                        }
                        else if(command == 'p')
                        {
                            // Same as 'm' but for the player, whose route gets the text after
                            // index 5.
                            if(this.player == null)
                            {
                                this.player = this.findNpc(this.playerId);
                            }
                            if(this.player != null)
                            {
                                if(this.player.route == null)
                                {
                                    this.player.route = "";
                                }
                                this.player.route += line.substring(5);
                            }
                            MainCanvas.inputLocked = true;
                        }
                        else if(command == 'l')
                        {
                            // Only releases input, undoing the lock that 'k', 'f', 'z', 'm', 'a',
                            // 'w' and 'p' set.
                            MainCanvas.inputLocked = false;
                        }
                        else if(command == 't')
                        {
                            final char variant;
                            // The character at index 5 picks the overlay. Any value other than '0'
                            // stores a tag built from it; '0' clears the tag and drops three
                            // cached images from MainCanvas.imageCache.
                            if((variant = line.charAt(5)) != '0')
                            {
                                this.overlayTag = "tou" + variant;
                            }
                            else
                            {
                                this.overlayTag = null;
                                MainCanvas.imageCache.remove("tou3");
                                MainCanvas.imageCache.remove("tou7");
                                MainCanvas.imageCache.remove("toua");
                            }
                        }
                        // Removes the head line, which is the one just run since it was read with
                        // firstElement.
                        this.storyQueue.removeElement(line);
                    }
                    while(this.scriptState == null && this.storyQueue.size() > 0);
                    // The do-while keeps executing until a line starts a timed step or the queue
                    // empties. The story stays active either way, so result is 0.
                    result = 0;
                }
                else
                {
                    // With no lines left, the server is told the story ended, adding any 'n'
                    // argument. The story flag clears, the camera returns to the player, and
                    // result -1 drops storyQueue below.
                    if(this.pendingStory == null)
                    {
                        MainCanvas.sendCommand("storyend");
                    }
                    else
                    {
                        MainCanvas.sendCommand("storyend " + this.pendingStory);
                        this.pendingStory = null;
                    }
                    MainCanvas.storyPlaying = false;
                    if(this.player != null)
                    {
                        this.setScroll((this.player.curX << 3) - this.viewWidth / 2, (this.player.curY << 3) - this.viewHeight / 2);
                    }
                    result = -1;
                }
            }
            else
            {
                result = 0;
            }
            if(result < 0)
            {
                this.storyQueue = null;
            }
            key = -1000;
        }
        // NPC coordinates curX and curY count half tiles, so tile x covers curX = 2x and 2x + 1.
        // Only NPCs with ids below 1000 are moved here.
        for(int i = 0; i < this.npcs.size(); ++i)
        {
            final FrameLibrary npc;
            if((npc = (FrameLibrary)this.npcs.elementAt(i)).npcId < 1000)
            {
                // Each branch below refreshes tileX or tileY as the half-tile position halved, and
                // sets facing 5, 7, 3 or 1 for left, right, up or down.
                if(npc.step(this) == 2)
                {
                    // move one half-tile towards the destination, horizontally first
                    if(npc.destX < npc.curX)
                    {
                        if(npc.curX > 0)
                        {
                            --npc.curX;
                            npc.tileX = npc.curX / 2;
                            npc.facing = 5;
                        }
                    }
                    else if(npc.destX > npc.curX)
                    {
                        // The shift binds after the subtraction, so the bound is (mapWidth - 1) *
                        // 2, the first half-tile position of the last column; with 20 columns an
                        // NPC stops at curX 38.
                        if(npc.curX < this.mapWidth - 1 << 1)
                        {
                            ++npc.curX;
                            npc.tileX = npc.curX / 2;
                            npc.facing = 7;
                        }
                    }
                    else if(npc.destY < npc.curY)
                    {
                        if(npc.curY > 0)
                        {
                            --npc.curY;
                            npc.tileY = npc.curY / 2;
                            npc.facing = 3;
                        }
                    }
                    else if(npc.destY > npc.curY && npc.curY < this.mapHeight - 1 << 1)
                    {
                        ++npc.curY;
                        npc.tileY = npc.curY / 2;
                        npc.facing = 1;
                    }
                    // Events are checked only when the NPC stands exactly on a tile. getTileEvent
                    // with direction 0 can only return values from 1001 to 3999. Values 1001 to
                    // 1999 are sent as they are; 2000 and above also lock input and show loading.
                    if(npc.curX % 2 == 0 && npc.curY % 2 == 0)
                    {
                        final int event;
                        if((event = this.getTileEvent(npc.curX, npc.curY, 0)) > 999 && event < 2000)
                        {
                            MainCanvas.sendCommand("t l " + event);
                        }
                        else if(event >= 2000)
                        {
                            MainCanvas.inputLocked = true;
                            MainCanvas.sendCommand("t l " + event);
                            MainCanvas.loadProgress = 1;
                        }
                    }
                }
                // The camera follows the player only outside stories, centring on its half-tile
                // position times 8 pixels.
                if(npc.npcId == this.playerId && this.storyQueue == null)
                {
                    this.setScroll((npc.curX << 3) - this.viewWidth / 2, (npc.curY << 3) - this.viewHeight / 2);
                }
            }
        }
        if(key != -1000)
        {
            final int action = MainCanvas.mapKeyCode(key);
            if(!MainCanvas.inputLocked)
            {
                final int digit;
                // digit is key minus '0', so any key outside '0'..'9' also takes this branch.
                // Digits 0, 1, 3, 7 and 9 send a fixed prefix character plus the digit. Everything
                // else is checked as '5', the two negative soft-key codes, or one of the direction
                // actions 1, 2, 5 and 6.
                if((digit = key - '0') != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9)
                {
                    if(digit == 5)
                    {
                        MainCanvas.sendCommand("~" + digit);
                    }
                    else if(key == -6)
                    {
                        MainCanvas.sendCommand("\u001c1");
                    }
                    else if(key == -7)
                    {
                        MainCanvas.sendCommand("\u001c0");
                    }
                    else if(action == 1 || action == 6 || action == 2 || action == 5)
                    {
                        if(this.player == null)
                        {
                            this.player = this.findNpc(this.playerId);
                        }
                        if(this.player != null && this.player.visible && this.state == 0)
                        {
                            // A new move starts only when the player has reached its destination,
                            // so a held key cannot stack moves. The frame is recorded to drive the
                            // repeat logic below.
                            if(this.player.curX == this.player.destX && this.player.curY == this.player.destY)
                            {
                                this.player.tryAction(action, this, true, MainCanvas.keyHeld);
                                this.moveTimer = MainCanvas.frameCount;
                            }
                        }
                    }
                }
                else
                {
                    MainCanvas.sendCommand("\u001c" + digit);
                }
                // Any key handled while input is free counts as consumed, even one that matched no
                // branch.
                key = -1000;
            }
            else if(MainCanvas.gameView.lines.size() == 0)
            {
                // When input is locked and no dialog is showing, a fixed notice is queued instead
                // of moving.
                MainCanvas.messages.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }
        // Once the key is released after a move, the player gets one more step call and the repeat
        // timer stops.
        if(!MainCanvas.keyHeld && this.moveTimer > 0 && MainCanvas.frameCount > this.moveTimer)
        {
            this.moveTimer = -1;
            if(this.player != null)
            {
                this.player.step(this);
            }
            key = -1000;
        }
        // While the key is held, from two frames after the move started, the player re-issues its
        // current frame value as the action at each whole-tile position. setNpcFrame stores the
        // same codes (6, 1, 2 and 5) that the direction actions use. Locked input cancels the
        // repeat.
        if(this.moveTimer > 0 && this.state == 0)
        {
            if(MainCanvas.inputLocked)
            {
                this.moveTimer = -1;
            }
            else if(MainCanvas.frameCount > this.moveTimer + 1)
            {
                if(this.player == null)
                {
                    this.player = this.findNpc(this.playerId);
                }
                if(this.player != null && this.player.curX % 2 == 0 && this.player.curY % 2 == 0)
                {
                    this.player.tryAction(this.player.frame, this, true, false);
                }
            }
        }
        return key;
    }
    
    /**
     * Draws one frame in layers, back to front, inside the map offset translation: cached tile
     * layer, animated cells, visible doodads, NPC sprites and overlays, top-layer tiles, names,
     * then the story banner and the full-screen overlay. The tile layer is only drawn once
     * renderTiles has created frontBuffer.
     */
    public final void paint(final Graphics graphics) {
        if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(this.offsetX, this.offsetY);
        }
        // The visible cell range is padded by one tile on each side; with scrollX 40 and viewWidth
        // 176 it covers columns 1 to 14.
        final int firstCol = this.scrollX / 16 - 1;
        final int lastCol = (this.scrollX + this.viewWidth) / 16 + 1;
        final int firstRow = this.scrollY / 16 - 1;
        final int lastRow = (this.scrollY + this.viewHeight) / 16 + 1;
        int redrawLastCol = lastCol;
        int redrawLastRow = lastRow;
        int redrawFirstRow = firstRow;
        int redrawFirstCol = firstCol;
        if (this.frontBuffer != null) {
            if (this.scrollX != this.lastScrollX || this.scrollY != this.lastScrollY) {
                if (this.backBuffer == null) {
                    this.backBuffer = Image.createImage(this.viewWidth, this.viewHeight);
                    this.backGraphics = this.backBuffer.getGraphics();
                    this.backGraphics.setFont(MainCanvas.font);
                }
                // reuse the previous frame shifted, then redraw only the newly exposed tiles
                this.backGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                // Anchor 20 is TOP | LEFT. The old image is placed at the old scroll minus the new
                // one, so a scroll 4 pixels right draws it at x = -4 and leaves a 4-pixel strip on
                // the right to repaint.
                this.backGraphics.drawImage(this.frontBuffer, this.lastScrollX - this.scrollX, this.lastScrollY - this.scrollY, 20);
                if (this.scrollX != this.lastScrollX) {
                    // Scrolling left exposes the left edge, so redrawing runs from the padded
                    // first column up to the column of the old left edge. Scrolling right redraws
                    // from the column of the old right edge to the padded last column. The rows
                    // below work the same way.
                    if (this.lastScrollX - this.scrollX > 0) {
                        redrawLastCol = this.lastScrollX / 16;
                    }
                    else {
                        redrawFirstCol = (this.lastScrollX + this.viewWidth) / 16;
                    }
                    this.lastScrollX = this.scrollX;
                }
                if (this.scrollY != this.lastScrollY) {
                    if (this.lastScrollY - this.scrollY > 0) {
                        redrawLastRow = this.lastScrollY / 16;
                    }
                    else {
                        redrawFirstRow = (this.lastScrollY + this.viewHeight) / 16;
                    }
                    this.lastScrollY = this.scrollY;
                }
                // Cells outside the map or fully outside the view are skipped. drawTile paints
                // each remaining cell into backBuffer, which then becomes the front buffer.
                for (int row = redrawFirstRow; row <= redrawLastRow; ++row) {
                    if (row >= 0) {
                        if (row < this.mapHeight) {
                            final int y = (row << 4) - this.scrollY;
                            for (int col = redrawFirstCol; col <= redrawLastCol; ++col) {
                                if (col >= 0) {
                                    if (col < this.mapWidth) {
                                        final int x;
                                        if ((x = (col << 4) - this.scrollX) > -16) {
                                            if (x < this.viewWidth) {
                                                if (y > -16 && y < this.viewHeight) {
                                                    this.drawTile(this.backGraphics, col, row, x, y);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Images and their Graphics are swapped together so each Graphics stays bound to
                // the image it draws on.
                final Image frontBuffer = this.frontBuffer;
                this.frontBuffer = this.backBuffer;
                this.backBuffer = frontBuffer;
                final Graphics frontGraphics = this.frontGraphics;
                this.frontGraphics = this.backGraphics;
                this.backGraphics = frontGraphics;
            }
            // The full view is shown from the cache every frame, whether or not it was just
            // refreshed.
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.drawImage(this.frontBuffer, 0, 0, 20);
        }
        // Animated cells are redrawn over the cached layer each frame with the current frame
        // counter; the cache alone would show a frozen frame.
        final int animatedCount = this.animatedTiles.size();
        for (int k = 0; k < animatedCount; ++k) {
            final byte[] cell;
            final int y = ((cell = (byte[])this.animatedTiles.elementAt(k))[1] << 4) - this.scrollY;
            final int x;
            if ((x = (cell[0] << 4) - this.scrollX) > -16) {
                if (x < this.viewWidth) {
                    if (y > -16 && y < this.viewHeight) {
                        this.drawTile(graphics, cell[0], cell[1], x, y);
                    }
                }
            }
        }
        if (this.doodads != null) {
            // each doodad record is 12 bytes: image index, ..., x, y, width, height, visible
            for (int l = 0; l < this.doodads.length / 12; ++l) {
                final int base = l * 12;
                if (this.doodads[base + 10] != 0) {
                    // Doodad positions are map pixels stored as 16-bit little-endian values, so
                    // bytes 4 and 5 of 0x20 and 0x01 give x = 288 before the scroll is subtracted.
                    final int x = (this.doodads[base + 4] & 0xFF) + ((this.doodads[base + 5] & 0xFF) << 8) - this.scrollX;
                    final int y = (this.doodads[base + 6] & 0xFF) + ((this.doodads[base + 7] & 0xFF) << 8) - this.scrollY;
                    if (x > -(this.doodads[base + 8] & 0xFF)) {
                        if (x < this.viewWidth) {
                            if (y > -(this.doodads[base + 9] & 0xFF)) {
                                if (y < this.viewHeight) {
                                    // The clip limits the draw to the doodad's width and height
                                    // from bytes 8 and 9, and byte 0 indexes the image directly in
                                    // doodadImages.
                                    graphics.setClip(x, y, this.doodads[base + 8] & 0xFF, this.doodads[base + 9] & 0xFF);
                                    final Image image = (Image)this.doodadImages.elementAt(this.doodads[base]);
                                    graphics.drawImage(image, x, y, 20);
                                    // The clip is reset to the whole screen so later layers are
                                    // not cut to the doodad's box.
                                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                }
                            }
                        }
                    }
                }
            }
        }
        // sort NPCs by row so that lower ones are drawn on top
        final int npcCount = this.npcs.size();
        // A selection sort on curY reorders npcs in place on every paint, which also changes the
        // order in which handleKey walks them.
        for (int i = 0; i < npcCount - 1; ++i) {
            int minIndex = i;
            FrameLibrary min = (FrameLibrary)this.npcs.elementAt(i);
            for (int j = i + 1; j < npcCount; ++j) {
                final FrameLibrary other = (FrameLibrary)this.npcs.elementAt(j);
                if (min.curY > other.curY) {
                    min = other;
                    minIndex = j;
                }
            }
            if (i != minIndex) {
                final FrameLibrary swapped = (FrameLibrary)this.npcs.elementAt(i);
                this.npcs.setElementAt(min, i);
                this.npcs.setElementAt(swapped, minIndex);
            }
        }
        for (int i = 0; i < this.npcs.size(); ++i) {
            final FrameLibrary npc = (FrameLibrary)this.npcs.elementAt(i);
            // Half-tile coordinates times 8 give pixels. NPCs are drawn only when their anchor
            // lies inside the view, extended to the left by labelExtent.
            final int x = (npc.curX << 3) - this.scrollX;
            final int y = (npc.curY << 3) - this.scrollY;
            if (x >= -npc.labelExtent) {
                if (x <= this.viewWidth) {
                    if (y >= 0) {
                        if (y <= this.viewHeight) {
                            if (npc.visible) {
                                if (npc.spriteName != null) {
                                    int height;
                                    // Height is the high nibble of byte 0 of the NPC's cell, and
                                    // values 12 to 15 become -3 to 0. The shift binds after the
                                    // addition, giving (tileX + tileY * mapWidth) * 4.
                                    if ((height = this.tileMap[npc.tileX + npc.tileY * this.mapWidth << 2] >> 4 & 0xF) > 11) {
                                        height -= 15;
                                    }
                                    // The sprite base sits 12 pixels down minus the height, so
                                    // height 2 gives y + 10, and a nibble of 13, read as -2, gives
                                    // y + 14.
                                    final int baseY = y + (12 - height);
                                    final Sprite sprite;
                                    if ((sprite = FrameLibrary.find(npc.spriteName)) != null) {
                                        sprite.draw(graphics, npc, x, baseY, MainCanvas.frameCount);
                                    }
                                    if (npc.overlayName != null) {
                                        final Sprite overlay;
                                        if ((overlay = FrameLibrary.find(npc.overlayName)) != null) {
                                            // An overlay frame of 127 means the NPC's facing is
                                            // used as the frame.
                                            final byte frame = (npc.overlayFrame == 127) ? npc.facing : npc.overlayFrame;
                                            int overlayX = x + npc.overlayX;
                                            // When names are shown for all NPCs, the overlay
                                            // shifts left by half the first label's width.
                                            if (MainCanvas.labelMode < 3) {
                                                overlayX -= npc.labelWidths[0] / 2;
                                            }
                                            overlay.draw(graphics, overlayX, baseY - npc.overlayY, frame, MainCanvas.frameCount);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Top-layer overlays are drawn after the sprites so that they cover NPCs walking under
        // them.
        this.drawTopTiles(graphics, firstCol, lastCol, firstRow, lastRow);
        // Label modes 0 to 2 name every visible NPC; higher modes name only the player.
        if (MainCanvas.labelMode < 3) {
            for (int i = 0; i < this.npcs.size(); ++i) {
                final FrameLibrary npc = (FrameLibrary)this.npcs.elementAt(i);
                final int x = (npc.curX << 3) - this.scrollX;
                final int y = (npc.curY << 3) - this.scrollY;
                if (x >= -npc.labelExtent) {
                    if (x <= this.viewWidth) {
                        if (y >= 0) {
                            if (y <= this.viewHeight) {
                                if (npc.visible) {
                                    if (npc.labels != null) {
                                        this.drawNpcName(graphics, npc, x, y);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (this.player != null) {
            this.drawNpcName(graphics, this.player, (this.player.curX << 3) - this.scrollX, (this.player.curY << 3) - this.scrollY);
        }
        if (this.storyQueue != null) {
            // During a story a banner blinks, shown for 3 frames and hidden for 3, with its fixed
            // label centred by anchor 17, TOP | HCENTER.
            if (MainCanvas.frameCount / 3 % 2 == 0) {
                MainCanvas.instance.drawTiledStrip(graphics, MainCanvas.screenWidth / 2 - 30, 30, 60, 28);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("\u5267  \u60c5", MainCanvas.screenWidth / 2, 44 - MainCanvas.lineHeight / 2, 17);
            }
        }
        if (this.overlayTag != null) {
            // A set overlayTag covers the whole screen with the tiled strip, on top of everything
            // drawn so far.
            MainCanvas.instance.drawTiledStrip(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // Undoing the translation leaves the caller's Graphics as it was.
        if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(-this.offsetX, -this.offsetY);
        }
    }
    
    /**
     * Processes queued server items in order and removes each one it handles. Handlers return 1
     * for done, 0 to leave a string in place and move on, or a negative code that removes the item
     * and stops at once: -1 while waiting for a map and -2 when combat starts. Returns 0 when the
     * end of the queue is reached.
     */
    public final byte update(final Vector queue) {
        // A map was requested earlier. Until MainCanvas holds both the key and the data, returning
        // -1 leaves the queue untouched; once both are there, the map loads and the cache is
        // flushed.
        if (MainCanvas.mapRequested) {
            if (MainCanvas.pendingMapKey == null || MainCanvas.pendingMapData == null) {
                return -1;
            }
            this.loadMap(MainCanvas.pendingMapData);
            MainCanvas.flushMapCache();
            MainCanvas.mapRequested = false;
        }
        int i = 0;
        while (i < queue.size()) {
            final Object element = queue.elementAt(i);
            byte result;
            if (!element.getClass().isArray()) {
                result = this.parseCommand((String)element);
            }
            else {
                final byte[] packet = (byte[])element;
                byte status = 1;
                // packet layout: 2-byte length, type, then the payload
                if (packet.length >= 3) {
                    // The length in bytes 0 and 1 is big-endian and excludes those two bytes, so a
                    // packet declaring 10 needs 12 bytes; shorter ones are dropped as done.
                    if (packet.length < (packet[0] << 8) + (packet[1] & 0xFF) + 2) {
                        status = 1;
                    }
                    else {
                        this.readPos = 3;
                        // Type 1 creates a scene. Byte 3 holds the name length plus 128, the name
                        // follows from byte 4, and a blank name is ignored.
                        if (packet[2] == 1) {
                            if (packet[this.readPos] == 0) {
                                status = 1;
                            }
                            else if (packet.length < 7) {
                                status = 1;
                            }
                            else {
                                final String sceneName;
                                if (!"".equals(sceneName = new String(packet, 4, (packet[3] & 0xFF) - 128).trim())) {
                                    System.out.println("\u521b\u5efa\u573a\u666f\uff1a " + sceneName);
                                    // The map key is the scene name minus its last two characters
                                    // plus "sj", so a name of "town01" looks up "townsj".
                                    final String mapKey = sceneName.substring(0, sceneName.length() - 2) + "sj";
                                    byte[] mapData = null;
                                    // With no pending download the cache is tried. A pending
                                    // download is used only when its key matches; otherwise
                                    // mapData stays null and a new request goes out.
                                    if (MainCanvas.pendingMapKey == null || MainCanvas.pendingMapData == null) {
                                        mapData = MainCanvas.getMapCache(mapKey);
                                    }
                                    else if (mapKey.equals(MainCanvas.pendingMapKey)) {
                                        mapData = MainCanvas.pendingMapData;
                                        MainCanvas.flushMapCache();
                                    }
                                    if (mapData == null) {
                                        // ask the server for the map and stop until it arrives
                                        MainCanvas.sendCommand("#map 61 " + mapKey);
                                        // The scene packet is removed and -1 returned. The next
                                        // update call loads the map once MainCanvas has both the
                                        // pending key and the data.
                                        MainCanvas.mapRequested = true;
                                        MainCanvas.loadProgress = 1;
                                        status = -1;
                                    }
                                    else {
                                        // Loading from cache clears FrameLibrary before loadMap
                                        // replaces the NPCs and the tile data.
                                        FrameLibrary.clear();
                                        this.loadMap(mapData);
                                        status = 1;
                                    }
                                }
                                else {
                                    status = 1;
                                }
                            }
                        }
                        else if (packet[2] == 4) {
                            // Type 4 adds NPCs from records of name, sprite id, facing, id, tile x
                            // and tile y, while more than 6 bytes remain. Records with a sprite id
                            // below 10 are read and skipped.
                            while (this.readPos < packet.length - 6) {
                                final String sprite = this.readString(packet, this.readPos);
                                final int spriteId = this.readInt(packet, this.readPos);
                                final byte facing = (byte)this.readInt(packet, this.readPos);
                                final short npcId = (short)this.readInt(packet, this.readPos);
                                final int tileX = this.readInt(packet, this.readPos);
                                final int tileY = this.readInt(packet, this.readPos);
                                if (spriteId < 10) {
                                    continue;
                                }
                                this.addNpc(sprite, spriteId, facing, npcId, tileX, tileY);
                            }
                        }
                        else if (packet[2] == 5) {
                            // Type 5: the first value is read and discarded. Then (id, value)
                            // pairs append the value in decimal to that NPC's route, so 3 appends
                            // "3".
                            this.readInt(packet, this.readPos);
                            while (this.readPos < packet.length) {
                                final short npcId = (short)this.readInt(packet, this.readPos);
                                final byte value = (byte)this.readInt(packet, this.readPos);
                                final FrameLibrary npc;
                                if ((npc = this.findNpc(npcId)) != null) {
                                    if (npc.route == null) {
                                        npc.route = "";
                                    }
                                    npc.route += value;
                                }
                            }
                        }
                        else if (packet[2] == 6) {
                            // Type 6 lists ids to remove; each id removes at most one NPC.
                            while (this.readPos < packet.length) {
                                this.removeNpc(this.readInt(packet, this.readPos));
                            }
                        }
                        else if (packet[2] == 7) {
                            // Type 7 places an NPC on a tile: id, x, y, two ignored values, then
                            // facing. setNpcPosition puts both current and destination positions
                            // on the tile, so the NPC jumps instead of walking.
                            final int npcId = this.readInt(packet, this.readPos);
                            final byte tileX = (byte)this.readInt(packet, this.readPos);
                            final byte tileY = (byte)this.readInt(packet, this.readPos);
                            this.readInt(packet, this.readPos);
                            this.readInt(packet, this.readPos);
                            final byte facing = (byte)this.readInt(packet, this.readPos);
                            final FrameLibrary npc;
                            if ((npc = this.findNpc(npcId)) != null) {
                                setNpcPosition(npc, tileX, tileY);
                                npc.facing = facing;
                                setNpcFrame(npc);
                            }
                        }
                        else {
                            FrameLibrary npc;
                            if (packet[2] == 13) {
                                // Type 13 replaces an NPC's labels with the string that follows
                                // its id.
                                if ((npc = this.findNpc(this.readInt(packet, this.readPos))) != null) {
                                    npc.setLabels(this.readString(packet, this.readPos), npc.npcId);
                                }
                            }
                            else {
                                int value;
                                if (packet[2] == 15) {
                                    // Type 15 moves the first NPC onto the second one's tile with
                                    // a new facing; nothing changes unless both ids exist.
                                    final FrameLibrary mover = this.findNpc(this.readInt(packet, this.readPos));
                                    final FrameLibrary target = this.findNpc(this.readInt(packet, this.readPos));
                                    this.readInt(packet, this.readPos);
                                    this.readInt(packet, this.readPos);
                                    final byte facing = (byte)this.readInt(packet, this.readPos);
                                    if (mover != null && target != null) {
                                        setNpcPosition(mover, target.tileX, target.tileY);
                                        mover.facing = facing;
                                        setNpcFrame(mover);
                                    }
                                }
                                else if (packet[2] == 19) {
                                    // Type 19 swaps an NPC's sprite to the numeric name that
                                    // follows and resets its label extent and offset.
                                    final FrameLibrary target = this.findNpc(this.readInt(packet, this.readPos));
                                    value = this.readInt(packet, this.readPos);
                                    if (target != null) {
                                        target.spriteName = "" + value;
                                        target.labelExtent = 0;
                                        target.labelOffset = 0;
                                    }
                                }
                                else if (packet[2] == 23) {
                                    // Type 23 rewrites bytes 0 and 1 of cells from (col, row,
                                    // ground, value) records. Records outside the map are still
                                    // read, so the cursor stays aligned.
                                    while (this.readPos < packet.length) {
                                        final byte col = (byte)this.readInt(packet, this.readPos);
                                        final byte row = (byte)this.readInt(packet, this.readPos);
                                        final byte ground = (byte)this.readInt(packet, this.readPos);
                                        value = this.readInt(packet, this.readPos);
                                        if (!this.isInsideMap(col, row)) {
                                            continue;
                                        }
                                        // The shift binds after the addition, so this is (row *
                                        // mapWidth + col) * 4, the first byte of the cell.
                                        this.tileMap[row * this.mapWidth + col << 2] = ground;
                                        this.tileMap[(row * this.mapWidth + col << 2) + 1] = (byte)value;
                                    }
                                }
                                else if (packet[2] == 25) {
                                    // Type 25 rewrites the overlay tile and the flag byte, bytes 2
                                    // and 3, the same way.
                                    while (this.readPos < packet.length) {
                                        final byte col = (byte)this.readInt(packet, this.readPos);
                                        final byte row = (byte)this.readInt(packet, this.readPos);
                                        final byte overlay = (byte)this.readInt(packet, this.readPos);
                                        value = this.readInt(packet, this.readPos);
                                        if (!this.isInsideMap(col, row)) {
                                            continue;
                                        }
                                        this.tileMap[(row * this.mapWidth + col << 2) + 2] = overlay;
                                        this.tileMap[(row * this.mapWidth + col << 2) + 3] = (byte)value;
                                    }
                                }
                                else if (packet[2] == 27) {
                                    // Type 27 rewrites only the flag byte, whose bit 7 decides
                                    // whether the overlay is drawn under or over NPCs.
                                    while (this.readPos < packet.length) {
                                        final byte col = (byte)this.readInt(packet, this.readPos);
                                        final byte row = (byte)this.readInt(packet, this.readPos);
                                        value = this.readInt(packet, this.readPos);
                                        if (!this.isInsideMap(col, row)) {
                                            continue;
                                        }
                                        this.tileMap[(row * this.mapWidth + col << 2) + 3] = (byte)value;
                                    }
                                }
                                else if (packet[2] == 29) {
                                    // Type 29 sets a tile event. An entry with the same column and
                                    // row is overwritten; otherwise the array grows by one 4-byte
                                    // entry. Only the low 16 bits of the value are kept.
                                    while (this.readPos < packet.length) {
                                        final byte col = (byte)this.readInt(packet, this.readPos);
                                        final byte row = (byte)this.readInt(packet, this.readPos);
                                        value = this.readInt(packet, this.readPos);
                                        boolean found = false;
                                        for (int j = 0; j < this.tileEvents.length / 4; ++j) {
                                            if (this.tileEvents[j << 2] == col) {
                                                if (this.tileEvents[(j << 2) + 1] == row) {
                                                    this.tileEvents[(j << 2) + 2] = (byte)value;
                                                    this.tileEvents[(j << 2) + 3] = (byte)(value >> 8);
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            final byte[] array = new byte[this.tileEvents.length + 4];
                                            System.arraycopy(this.tileEvents, 0, array, 0, this.tileEvents.length);
                                            array[this.tileEvents.length] = col;
                                            array[this.tileEvents.length + 1] = row;
                                            array[this.tileEvents.length + 2] = (byte)value;
                                            array[this.tileEvents.length + 3] = (byte)(value >> 8);
                                            this.tileEvents = array;
                                        }
                                    }
                                }
                                else if (packet[2] == 31 && (npc = this.findNpc(this.readInt(packet, this.readPos))) != null) {
                                    // Type 31 gives an NPC an overlay sprite with a frame and x
                                    // and y offsets when data follows the id, and removes the
                                    // overlay when the packet ends right after the id.
                                    if (this.readPos < packet.length) {
                                        npc.overlayName = "" + this.readInt(packet, this.readPos);
                                        npc.overlayFrame = (byte)this.readInt(packet, this.readPos);
                                        npc.overlayX = (byte)this.readInt(packet, this.readPos);
                                        npc.overlayY = (byte)this.readInt(packet, this.readPos);
                                    }
                                    else {
                                        npc.overlayName = null;
                                    }
                                }
                            }
                        }
                    }
                }
                result = status;
            }
            if (result != 0) {
                if (queue.size() > i) {
                    queue.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            ++i;
        }
        return 0;
    }
    
    /**
     * Handles one text command. Returns 1 when it is consumed, 0 when it is not recognised and
     * must stay queued, or -2 after starting combat.
     */
    private byte parseCommand(final String s) {
        // Story lines are only collected here and handleKey executes them. The first one starts
        // the story, marks it as playing and clears the loading indicator.
        if (s.startsWith("<a>")) {
            if (this.storyQueue == null) {
                MainCanvas.storyPlaying = true;
                this.storyQueue = new Vector();
                MainCanvas.loadProgress = -1;
            }
            this.storyQueue.addElement(s);
            return 1;
        }
        if (s.startsWith("<cid")) {
            // The id follows "<cid " and the checksum is the sum of its character codes, so "ab"
            // gives 97 + 98 = 195.
            MainCanvas.sessionId = s.substring(5);
            MainCanvas.sessionChecksum = 0;
            for (int i = 0; i < MainCanvas.sessionId.length(); ++i) {
                MainCanvas.sessionChecksum += MainCanvas.sessionId.charAt(i);
            }
            return 1;
        }
        if (s.startsWith("<r>bird")) {
            return 1;
        }
        if (s.equals("<r>stop")) {
            // loadMap keeps -4, so the stop outlasts later map loads.
            this.state = -4;
            return 1;
        }
        if (s.equals("<r>noenter")) {
            // Both "<r>noenter" and "<r>cnt" release input and clear the loading indicator.
            MainCanvas.inputLocked = false;
            MainCanvas.loadProgress = -1;
            return 1;
        }
        if (s.equals("<r>cnt")) {
            MainCanvas.inputLocked = false;
            MainCanvas.loadProgress = -1;
            return 1;
        }
        if (s.startsWith("<r>intros")) {
            FrameLibrary.loadIntro(s);
            return 1;
        }
        if (s.startsWith("<r>npc")) {
            final int index = s.indexOf(":");
            FrameLibrary npc;
            // Format "<r>npc id:note", with the id taken from index 7 up to the colon. A colon at
            // the very end clears the note.
            if ((npc = this.findNpc(Integer.parseInt(s.substring(7, index)))) != null) {
                if (index == s.length() - 1) {
                    npc.note = null;
                }
                else {
                    npc.note = s.substring(index + 1);
                }
            }
            return 1;
        }
        if (s.startsWith("<r>auto")) {
            // The flag is the character at index 8, so "<r>auto 1" turns it on and anything else
            // turns it off.
            if (s.charAt(8) == '1') {
                MainCanvas.autoCombat = true;
            }
            else {
                MainCanvas.autoCombat = false;
            }
            return 1;
        }
        if (s.startsWith("<r>turn")) {
            return 1;
        }
        if (s.startsWith("<r>walk")) {
            // Both walk and follow make the id the player and render the view around it. walk sets
            // state 0, which lets keys move the player; follow sets -3, which does not.
            this.playerId = (short)Integer.parseInt(s.substring(8));
            this.player = this.findNpc(this.playerId);
            if (this.player != null) {
                this.centerOn(this.player);
            }
            this.state = 0;
            return 1;
        }
        if (s.startsWith("<r>follow")) {
            this.playerId = (short)Integer.parseInt(s.substring(10));
            this.player = this.findNpc(this.playerId);
            if (this.player != null) {
                this.centerOn(this.player);
            }
            this.state = -3;
            return 1;
        }
        if (s.startsWith("<r>monster")) {
            this.monsterId = Integer.parseInt(s.substring(11));
            return 1;
        }
        if (s.startsWith("<r>killcycle ")) {
            // Scales the given value by 1000 / 150 with integer division, so 3 becomes 20.
            TileMap.killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        if (s.startsWith("<r>combat")) {
            final CombatScreen combatScreen;
            (combatScreen = new CombatScreen()).bgX = this.offsetX;
            // The combat screen takes the current map offset and the player side from the text
            // after "<r>combat ".
            combatScreen.bgY = this.offsetY;
            MainCanvas.gameView.dialog = null;
            combatScreen.playerSide = (short)Integer.parseInt(s.substring(10));
            Graphics graphics;
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                // render the centre of the map as the combat background
                this.setScroll((this.mapWidth / 2 << 4) - this.viewWidth / 2, (this.mapHeight / 2 << 4) - this.viewHeight / 2);
                // The view is scrolled to the map centre and rendered into a fresh frontBuffer.
                // The combat screen keeps that image as its background, with top-layer tiles drawn
                // in. renderTiles also clears any running script step.
                this.renderTiles(this.scrollX, this.scrollY);
                combatScreen.background = this.frontBuffer;
                graphics = combatScreen.background.getGraphics();
                this.drawTopTiles(graphics, this.scrollX / 16 - 1, (this.scrollX + this.viewWidth) / 16 + 1, this.scrollY / 16 - 1, (this.scrollY + this.viewHeight) / 16 + 1);
            }
            else {
                // Without a loaded view, the screen size is used and the background starts as a
                // blank image.
                this.viewWidth = MainCanvas.screenWidth;
                this.viewHeight = MainCanvas.screenHeight;
                combatScreen.background = Image.createImage(this.viewWidth, this.viewHeight);
                graphics = combatScreen.background.getGraphics();
            }
            // The tiled strip is drawn over the whole background. Returning -2 makes update remove
            // this line and stop.
            MainCanvas.instance.drawTiledStrip(graphics, 0, 0, this.viewWidth, this.viewHeight);
            MainCanvas.overlay = combatScreen;
            MainCanvas.gameView.lines.removeAllElements();
            return -2;
        }
        else {
            // Any other "<r>" command is consumed without effect, and other text stays in the
            // queue.
            if (s.startsWith("<r>")) {
                return 1;
            }
            return 0;
        }
    }
    
    /**
     * Creates a visible NPC standing still on tile (tileX, tileY) and appends it. Half-tile
     * positions are the tile times 2, and the destination equals the position, so nothing walks
     * until a route or new destination is given. A spriteId of 0 or less leaves the sprite name
     * unset, and paint then draws no sprite.
     */
    private void addNpc(final String spriteName, final int spriteId, final int facing, final int npcId, final int tileX, final int tileY) {
        final FrameLibrary frameLibrary;
        (frameLibrary = new FrameLibrary()).visible = true;
        frameLibrary.setLabels(spriteName, npcId);
        if (spriteId > 0) {
            frameLibrary.spriteName = "" + spriteId;
        }
        frameLibrary.facing = (byte)facing;
        frameLibrary.npcId = (short)npcId;
        frameLibrary.tileX = tileX;
        frameLibrary.tileY = tileY;
        frameLibrary.curX = frameLibrary.tileX << 1;
        frameLibrary.curY = frameLibrary.tileY << 1;
        frameLibrary.destX = frameLibrary.curX;
        frameLibrary.destY = frameLibrary.curY;
        // Ids from 0 to 4096 get a white name and keep their value.
        if (frameLibrary.npcId >= 0 && frameLibrary.npcId <= 4096) {
            frameLibrary.labelColors[0] = 0xffffff;
        }
        else {
            // the high bits of the id select the name colour
            frameLibrary.labelColors[0] = new int[] { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xc0c0c0, 0xff0000, 0x0000ff }[(frameLibrary.npcId >> 12) % 8];
            // With 8197 (0x2005) the index is 2, which gives 0x00ffff, and the stored id becomes
            // 5.
            frameLibrary.npcId &= 0xFFF;
        }
        final int index;
        // A name such as "Guard0xff0000" sets the colour 0xff0000 and the label "Guard"; a "0x" at
        // index 0 is left as text.
        if ((index = frameLibrary.labels[0].indexOf("0x")) > 0) {
            frameLibrary.labelColors[0] = Integer.parseInt(frameLibrary.labels[0].substring(index + 2), 16);
            frameLibrary.labels[0] = frameLibrary.labels[0].substring(0, index);
        }
        // Only NPCs with ids below 999 get a frame from their facing.
        if (frameLibrary.npcId < 999) {
            setNpcFrame(frameLibrary);
        }
        this.npcs.addElement(frameLibrary);
    }
    
    /**
     * Maps facing to a frame and returns it: 0 and 1 give 6, 2 and 3 give 1, 4 and 5 give 2, and 6
     * or more give 5. The facings set by handleKey's moves (1 down, 3 up, 5 left, 7 right)
     * therefore give 6, 1, 2 and 5.
     */
    private static int setNpcFrame(final FrameLibrary frameLibrary) {
        if (frameLibrary.facing < 2) {
            return frameLibrary.frame = 6;
        }
        if (frameLibrary.facing < 4) {
            return frameLibrary.frame = 1;
        }
        if (frameLibrary.facing < 6) {
            return frameLibrary.frame = 2;
        }
        return frameLibrary.frame = 5;
    }
    
    /**
     * Builds a new front buffer for the given scroll and paints every map cell that touches it;
     * the row and column end values are exclusive here. It also clears the loading indicator if it
     * was showing and ends any running script step, including the kind-5 step the 'a' command
     * waits on. Callers set lastScrollX and lastScrollY themselves when paint should reuse the
     * result.
     */
    private void renderTiles(final int left, final int top) {
        this.frontBuffer = Image.createImage(this.viewWidth, this.viewHeight);
        this.frontGraphics = this.frontBuffer.getGraphics();
        this.frontGraphics.setFont(MainCanvas.font);
        final int firstCol = left / 16 - 1;
        final int endCol = (left + this.viewWidth) / 16 + 1;
        final int firstRow = top / 16 - 1;
        final int endRow = (top + this.viewHeight) / 16 + 1;
        for (int row = firstRow; row < endRow; ++row) {
            if (row >= 0 && row < this.mapHeight) {
                final int y = (row << 4) - top;
                for (int col = firstCol; col < endCol; ++col) {
                    final int x;
                    if (col >= 0 && col < this.mapWidth && (x = (col << 4) - left) >= -16 && x <= this.viewWidth && y >= -16 && y <= this.viewHeight) {
                        this.drawTile(this.frontGraphics, col, row, x, y);
                    }
                }
            }
        }
        if (MainCanvas.loadProgress > 0) {
            MainCanvas.loadProgress = -1;
        }
        this.scriptState = null;
    }
    
    /**
     * Paints one cell at screen position (x, y): either an autotile from tileSets drawn as four 8
     * by 8 quarters, or a single 16 by 16 tile. Its overlay follows unless the overlay belongs to
     * the top layer.
     */
    private void drawTile(final Graphics graphics, final int col, final int row, final int x, final int y) {
        final int cell = row * this.mapWidth + col << 2;
        final int tileSet;
        if ((tileSet = this.tileMap[cell] & 0xF) < 15) {
            final ImageData imageData = this.tileSets[tileSet];
            final byte edges = this.tileMap[cell + 1];
            int frame = MainCanvas.frameCount;
            if (!imageData.transparent) {
                // Opaque tile sets animate at half the rate of transparent ones.
                frame /= 2;
            }
            // pick the sub-image of each 8x8 quarter from the neighbour flags
            final byte[] quarters = new byte[4];
            // Each quarter picks one of 20 sub-images from the edge flags: both adjoining edges
            // first, then each single edge, then the diagonal corner. Flags 0x03 (top and left)
            // give quarters 12, 9, 6 and 3.
            final boolean top = (edges & 0x1) > 0;
            final boolean left = (edges & 0x2) > 0;
            final boolean right = (edges & 0x4) > 0;
            final boolean bottom = (edges & 0x8) > 0;
            final boolean topLeft = (edges & 0x10) > 0;
            final boolean topRight = (edges & 0x20) > 0;
            final boolean bottomLeft = (edges & 0x40) > 0;
            final boolean bottomRight = (edges & 0x80) > 0;
            if (left && top) {
                quarters[0] = 12;
            }
            else if (left) {
                quarters[0] = 4;
            }
            else if (top) {
                quarters[0] = 8;
            }
            else if (topLeft) {
                quarters[0] = 16;
            }
            else {
                quarters[0] = 0;
            }
            if (right && top) {
                quarters[1] = 13;
            }
            else if (right) {
                quarters[1] = 5;
            }
            else if (top) {
                quarters[1] = 9;
            }
            else if (topRight) {
                quarters[1] = 17;
            }
            else {
                quarters[1] = 1;
            }
            if (left && bottom) {
                quarters[2] = 14;
            }
            else if (left) {
                quarters[2] = 6;
            }
            else if (bottom) {
                quarters[2] = 10;
            }
            else if (bottomLeft) {
                quarters[2] = 18;
            }
            else {
                quarters[2] = 2;
            }
            if (right && bottom) {
                quarters[3] = 15;
            }
            else if (right) {
                quarters[3] = 7;
            }
            else if (bottom) {
                quarters[3] = 11;
            }
            else if (bottomRight) {
                quarters[3] = 19;
            }
            else {
                quarters[3] = 3;
            }
            // data holds 20 entries per animation frame, each a column index into the set's image
            // strip; a frame count of 0 always uses frame 0.
            final int animFrame = (imageData.frameCount > 0) ? (frame % imageData.frameCount) : 0;
            graphics.setClip(x, y, 8, 8);
            // Each quarter is clipped to its 8 by 8 box and the strip shifted left by 8 pixels per
            // column, so an entry of 3 draws the strip 24 pixels to the left of the quarter.
            graphics.drawImage(imageData.image, x - 8 * imageData.data[animFrame * 20 + quarters[0]], y, 20);
            graphics.setClip(x + 8, y, 8, 8);
            graphics.drawImage(imageData.image, x + 8 - 8 * imageData.data[animFrame * 20 + quarters[1]], y, 20);
            graphics.setClip(x, y + 8, 8, 8);
            graphics.drawImage(imageData.image, x - 8 * imageData.data[animFrame * 20 + quarters[2]], y + 8, 20);
            graphics.setClip(x + 8, y + 8, 8, 8);
            graphics.drawImage(imageData.image, x + 8 - 8 * imageData.data[animFrame * 20 + quarters[3]], y + 8, 20);
        }
        else {
            // Tile set 15 draws byte 1 as a plain tile: tile 37 is sheet 2, column 5, drawn 80
            // pixels to the left inside a 16-pixel clip.
            graphics.setClip(x, y, 16, 16);
            final int tile = this.tileMap[cell + 1] & 0xFF;
            graphics.drawImage(this.tileImages[tile / 16], x - 16 * (tile % 16), y, 20);
        }
        // bit 7 of the flags marks an overlay that is drawn above the NPCs instead
        if ((this.tileMap[cell + 3] & 0x80) == 0x0) {
            // Overlays without the top-layer bit are drawn here, under the NPCs.
            this.drawTileFrame(graphics, col, row, x, y, MainCanvas.frameCount);
        }
    }
    
    /**
     * Draws only the overlays of cells whose flag byte has bit 7 set, over the given inclusive
     * cell range, straight onto the target Graphics. paint calls it after the sprites, and the
     * combat path calls it after rendering the background.
     */
    private void drawTopTiles(final Graphics graphics, final int firstCol, final int lastCol, final int firstRow, final int lastRow) {
        for (int row = firstRow; row < lastRow + 1; ++row) {
            if (row >= 0) {
                if (row < this.mapHeight) {
                    final int y;
                    if ((y = (row << 4) - this.scrollY) > -16) {
                        if (y < this.viewHeight) {
                            for (int col = firstCol; col < lastCol + 1; ++col) {
                                if (col >= 0) {
                                    if (col < this.mapWidth) {
                                        final int x;
                                        if ((x = (col << 4) - this.scrollX) > -16) {
                                            if (x < this.viewWidth) {
                                                if ((this.tileMap[(row * this.mapWidth + col << 2) + 3] & 0x80) > 0) {
                                                    this.drawTileFrame(graphics, col, row, x, y, MainCanvas.frameCount);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws a cell's overlay tile from byte 2, where 255 means none. An animated tile advances
     * every 2 time units through its extra frames: with 2 extra frames and time 10 it shows tile +
     * 2, since 10 / 2 % 3 = 2. Drawing errors are printed and swallowed, so the rest of the frame
     * still draws.
     */
    private void drawTileFrame(final Graphics graphics, final int col, final int row, final int x, final int y, final int time) {
        final int cell = row * this.mapWidth + col << 2;
        int tile;
        if ((tile = this.tileMap[cell + 2] & 0xFF) == 255) {
            return;
        }
        graphics.setClip(x, y, 16, 16);
        if (this.frameCounts[tile] > 0) {
            tile += time / 2 % (this.frameCounts[tile] + 1);
        }
        try {
            graphics.drawImage(this.tileImages[tile / 16], x - 16 * (tile % 16), y, 20);
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
            System.out.println("bug " + tile / 16);
        }
    }
    
    /**
     * Draws the NPC's label centred over its 16-pixel tile, one line above the sprite base used in
     * paint and raised by labelOffset. NPCs with ids below 1000 use the label chosen by
     * MainCanvas.labelMode, clamped to 0 to 2; all others use label 0.
     */
    private void drawNpcName(final Graphics graphics, final FrameLibrary frameLibrary, final int x, final int y) {
        int height;
        if ((height = this.tileMap[frameLibrary.tileX + frameLibrary.tileY * this.mapWidth << 2] >> 4 & 0xF) > 11) {
            height -= 15;
        }
        int labelIndex;
        if ((labelIndex = ((frameLibrary.npcId < 1000) ? MainCanvas.labelMode : 0)) < 0 || labelIndex >= 3) {
            labelIndex = 0;
        }
        MainCanvas.drawText(graphics, x + 8 - frameLibrary.labelWidths[labelIndex] / 2, y + (12 - height) - frameLibrary.labelOffset - MainCanvas.lineHeight, frameLibrary.labels[labelIndex], frameLibrary.labelColors[labelIndex], 20);
    }
    
    /**
     * Replaces the whole map from a binary blob. All 16-bit header values are little-endian. Byte
     * 2 (low nibble) and bytes 4 and 5 give the tile set count and table; byte 6 and bytes 8 and 9
     * give the tile count and table, with the sheet table directly after it. Byte 10 and bytes 12
     * and 13 give the doodads, byte 14 and bytes 16 and 17 the events, bytes 18 and 19 the size in
     * tiles, and the cells start at byte 20. NPCs and both buffers are cleared, so no tile layer
     * shows until renderTiles runs.
     */
    private void loadMap(final byte[] data) {
        this.npcs.removeAllElements();
        this.animatedTiles.removeAllElements();
        this.doodads = new byte[0];
        this.doodadImages = null;
        final int tileSetCount = data[2] & 0xF;
        final int tileSetTable = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);
        this.tileSets = new ImageData[tileSetCount];
        for (int i = 0; i < tileSetCount; ++i) {
            // Each 4-byte table entry is the offset and length of a tile set inside the same blob.
            this.tileSets[i] = new ImageData(data, (data[tileSetTable + i * 4] & 0xFF) + ((data[tileSetTable + i * 4 + 1] & 0xFF) << 8), (data[tileSetTable + i * 4 + 2] & 0xFF) + ((data[tileSetTable + i * 4 + 3] & 0xFF) << 8));
        }
        final int tileCount = data[6] & 0xFF;
        final int tileTable = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
        this.frameCounts = new byte[tileCount];
        this.tileIds = new short[tileCount];
        short maxId = 0;
        for (int j = 0; j < tileCount; ++j) {
            // Each 3-byte tile entry is a frame count followed by a 16-bit id; the largest id
            // sizes the sheet array.
            this.frameCounts[j] = data[tileTable + j * 3];
            this.tileIds[j] = (short)(data[tileTable + j * 3 + 1] & 0xFF);
            this.tileIds[j] += (data[tileTable + j * 3 + 2] & 0xFF) << 8;
            if (this.tileIds[j] > maxId) {
                maxId = this.tileIds[j];
            }
        }
        System.out.println("MaxID " + maxId);
        // tile images are stored as sheets of 16 tiles
        int sheetCount = maxId / 16;
        // The sheet count is the largest id divided by 16, rounded up, so a largest id of 40 loads
        // 3 sheets.
        if (maxId % 16 != 0) {
            ++sheetCount;
        }
        this.tileImages = new Image[sheetCount];
        final int sheetTable = tileTable + tileCount * 3;
        for (int k = 0; k < sheetCount; ++k) {
            // Sheet entries are also 4-byte offset and length pairs, read right after the tile
            // table.
            this.tileImages[k] = Image.createImage(data, (data[sheetTable + k * 4] & 0xFF) + ((data[sheetTable + k * 4 + 1] & 0xFF) << 8), (data[sheetTable + k * 4 + 2] & 0xFF) + ((data[sheetTable + k * 4 + 3] & 0xFF) << 8));
        }
        final int doodadCount;
        if ((doodadCount = data[10] & 0xFF) > 0) {
            this.doodadImages = new Vector();
            final int doodadTable = (data[12] & 0xFF) + ((data[13] & 0xFF) << 8);
            this.doodads = new byte[doodadCount * 12];
            System.arraycopy(data, doodadTable, this.doodads, 0, this.doodads.length);
            for (int l = 0; l < doodadCount; ++l) {
                // Bytes 0 to 3 of each doodad record give its image's offset and length in the
                // blob; byte 0 of the copied record is then replaced by an index.
                final int imageOffset = (data[doodadTable + l * 12] & 0xFF) + ((data[doodadTable + l * 12 + 1] & 0xFF) << 8);
                final int imageLength = (data[doodadTable + l * 12 + 2] & 0xFF) + ((data[doodadTable + l * 12 + 3] & 0xFF) << 8);
                // images are kept as (offset, image) pairs so shared images load once
                boolean found = false;
                for (int n = 0; n < this.doodadImages.size(); n += 2) {
                    if (imageOffset == ((Integer)this.doodadImages.elementAt(n)).intValue()) {
                        // A match at n points to n + 1, the image stored after its offset, so two
                        // doodads sharing an image share one decoded copy.
                        this.doodads[l * 12] = (byte)(n + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.doodadImages.addElement(new Integer(imageOffset));
                    this.doodadImages.addElement(Image.createImage(data, imageOffset, imageLength));
                    // A new image gets the index of the element just added.
                    this.doodads[l * 12] = (byte)(this.doodadImages.size() - 1);
                }
            }
        }
        final int eventCount = data[14] & 0xFF;
        final int eventTable = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8);
        this.tileEvents = new byte[eventCount << 2];
        // Events are copied as raw 4-byte entries; packet type 29 can extend this array later.
        System.arraycopy(data, eventTable, this.tileEvents, 0, this.tileEvents.length);
        this.mapWidth = data[18];
        this.mapHeight = data[19];
        this.tileMap = new byte[this.mapWidth * this.mapHeight << 2];
        System.arraycopy(data, 20, this.tileMap, 0, this.tileMap.length);
        for (int row = 0; row < this.mapHeight; ++row) {
            for (int col = 0; col < this.mapWidth; ++col) {
                final int cell = row * this.mapWidth + col << 2;
                final int tileSet = this.tileMap[cell] & 0xF;
                // A cell is listed as animated when its tile set has more than one frame, when its
                // plain base tile has extra frames, or when its overlay has extra frames. Both
                // plain-tile tests also require bit 7 of the flag byte to be clear.
                boolean animated = false;
                if (tileSet < 15) {
                    if (this.tileSets[tileSet].frameCount > 1) {
                        animated = true;
                    }
                }
                else {
                    final int baseTile;
                    if ((baseTile = this.tileMap[cell + 1] & 0xFF) < 255 && (this.tileMap[cell + 3] & 0x80) == 0x0 && this.frameCounts[baseTile] > 0) {
                        animated = true;
                    }
                }
                if (!animated) {
                    final int overlayTile;
                    if ((overlayTile = this.tileMap[cell + 2] & 0xFF) < 255 && (this.tileMap[cell + 3] & 0x80) == 0x0 && this.frameCounts[overlayTile] > 0) {
                        animated = true;
                    }
                }
                if (animated) {
                    final byte[] position;
                    (position = new byte[2])[0] = (byte)col;
                    position[1] = (byte)row;
                    this.animatedTiles.addElement(position);
                }
            }
        }
        // A map 8 tiles wide is 128 pixels, so on a 176-pixel screen the view is 128 pixels wide
        // and offsetX is 24, which centres it.
        this.viewWidth = ((16 * this.mapWidth > MainCanvas.screenWidth) ? MainCanvas.screenWidth : (16 * this.mapWidth));
        this.viewHeight = ((16 * this.mapHeight > MainCanvas.screenHeight) ? MainCanvas.screenHeight : (16 * this.mapHeight));
        if (16 * this.mapWidth < MainCanvas.screenWidth) {
            this.offsetX = (MainCanvas.screenWidth - 16 * this.mapWidth) / 2;
        }
        else {
            this.offsetX = 0;
        }
        if (16 * this.mapHeight < MainCanvas.screenHeight) {
            this.offsetY = (MainCanvas.screenHeight - 16 * this.mapHeight) / 2;
        }
        else {
            this.offsetY = 0;
        }
        // MainCanvas's back Graphics is reset to the full screen and filled white.
        MainCanvas.backGraphics.setFont(MainCanvas.font);
        MainCanvas.backGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.backGraphics.setColor(0xffffff);
        MainCanvas.backGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.frontBuffer = null;
        this.backBuffer = null;
        // A stop state of -4 survives the reload and anything else returns to 0; input and the
        // move timer are reset as well.
        if (this.state != -4) {
            this.state = 0;
        }
        this.moveTimer = -1;
        MainCanvas.gameView.overlayText = null;
        this.monsterId = 0;
        MainCanvas.inputLocked = false;
    }
    
    /**
     * Puts an NPC directly on a tile. Current and destination half-tile positions both become the
     * tile times 2, so the NPC does not walk there, and an existing route is emptied. Always
     * returns 1.
     */
    private static byte setNpcPosition(final FrameLibrary frameLibrary, final int tileX, final int tileY) {
        frameLibrary.tileX = tileX;
        frameLibrary.tileY = tileY;
        frameLibrary.curX = (frameLibrary.destX = frameLibrary.tileX << 1);
        frameLibrary.curY = (frameLibrary.destY = frameLibrary.tileY << 1);
        if (frameLibrary.route != null) {
            frameLibrary.route = "";
        }
        return 1;
    }
    
    /**
     * Removes only the first NPC with the id; duplicates stay.
     */
    private void removeNpc(final int npcId) {
        for (int i = 0; i < this.npcs.size(); ++i) {
            final FrameLibrary frameLibrary;
            if ((frameLibrary = (FrameLibrary)this.npcs.elementAt(i)).npcId == npcId) {
                this.npcs.removeElementAt(i);
                break;
            }
        }
    }
    
    /**
     * Stores a scroll position clamped to the map. With a 20-tile map (320 pixels) and a 176-pixel
     * view, x is held between 0 and 144, so 200 becomes 144 and -10 becomes 0.
     */
    private void setScroll(final int scrollX, final int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        else if (this.scrollX > (this.mapWidth << 4) - this.viewWidth) {
            this.scrollX = (this.mapWidth << 4) - this.viewWidth;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        else if (this.scrollY > (this.mapHeight << 4) - this.viewHeight) {
            this.scrollY = (this.mapHeight << 4) - this.viewHeight;
        }
    }
    
    /**
     * Centres the view on the NPC's tile, renders the whole buffer there and records that position
     * as the one frontBuffer shows, so the next paint does not shift it.
     */
    private void centerOn(final FrameLibrary frameLibrary) {
        this.setScroll((frameLibrary.tileX << 4) - this.viewWidth / 2, (frameLibrary.tileY << 4) - this.viewHeight / 2);
        this.renderTiles(this.scrollX, this.scrollY);
        this.lastScrollX = this.scrollX;
        this.lastScrollY = this.scrollY;
    }
    
    /**
     * Searches from the end of the list and returns the last NPC with the id, or null if none has
     * it.
     */
    private FrameLibrary findNpc(final int npcId) {
        FrameLibrary frameLibrary = null;
        int i = this.npcs.size();
        while (--i >= 0) {
            if (((FrameLibrary)this.npcs.elementAt(i)).npcId == npcId) {
                frameLibrary = (FrameLibrary)this.npcs.elementAt(i);
                break;
            }
        }
        return frameLibrary;
    }
    
    /**
     * Takes half-tile coordinates, looks for an NPC with an id of 1000 or more on that tile, and
     * returns true if one is found. When popDialog returns text, the text is queued if no dialog
     * is showing. When it returns null, the server is sent "o 1" with the NPC's id while input
     * locks and loading shows. Odd positions return false unless x or y is 2 or less.
     */
    public final boolean interact(final int x, final int y) {
        if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2) {
            return false;
        }
        for (int i = 0; i < this.npcs.size(); ++i) {
            final FrameLibrary frameLibrary;
            if ((frameLibrary = (FrameLibrary)this.npcs.elementAt(i)).tileX == x / 2 && frameLibrary.tileY == y / 2 && frameLibrary.npcId >= 1000) {
                final String popDialog = frameLibrary.popDialog();
                if (popDialog != null) {
                    if (MainCanvas.gameView.lines.size() == 0) {
                        MainCanvas.messages.addElement(popDialog);
                    }
                }
                else {
                    MainCanvas.inputLocked = true;
                    MainCanvas.sendCommand("o 1 " + frameLibrary.npcId);
                    MainCanvas.loadProgress = 1;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the event for the tile under half-tile position (x, y) entered from the given
     * direction, or 0, using the same odd-position rule as interact. Values 1001 to 3999 fire from
     * any direction; 5000 to 5999 need direction 1, 6000 to 7999 direction 6, 8000 to 11999
     * direction 2, and 12000 to 19999 direction 5. So 9000 is returned for direction 2 and 0 for
     * direction 5. Stored values above 32767 read as negative and never fire.
     */
    public final int getTileEvent(final int x, final int y, final int direction) {
        if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2) {
            return 0;
        }
        final int col = x / 2;
        final int row = y / 2;
        for (int i = 0; i < this.tileEvents.length / 4; ++i) {
            if (this.tileEvents[i << 2] == col && this.tileEvents[(i << 2) + 1] == row) {
                final short event;
                if ((event = (short)((this.tileEvents[(i << 2) + 2] & 0xFF) + ((this.tileEvents[(i << 2) + 3] & 0xFF) << 8))) > 1000 && event < 4000) {
                    return event;
                }
                // events from 4000 only fire when entered from a matching direction
                if (event >= 4000) {
                    if (event < 20000) {
                        if (direction == 5 && event >= 12000) {
                            return event;
                        }
                        if (direction == 2 && event >= 8000 && event < 12000) {
                            return event;
                        }
                        if (direction == 6 && event >= 6000 && event < 8000) {
                            return event;
                        }
                        if (direction == 1 && event >= 5000 && event < 6000) {
                            return event;
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Returns false until a map is loaded, so tile edit packets that arrive before the first map
     * skip their records.
     */
    private boolean isInsideMap(final int col, final int row) {
        return this.tileMap != null && col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight;
    }
    
    // a byte of 127 announces a following 16-bit little-endian value
    private int readInt(final byte[] array, int pos) {
        // Reads one value at pos and leaves readPos after it. A 127 marker is followed by a 16-bit
        // little-endian value, so 7F 34 12 gives 4660 and advances 3 bytes. Any other byte is
        // returned as its signed value, so 05 gives 5 and FF gives -1. A position outside the
        // array, or a marker without two following bytes, returns -1 and moves readPos to the end,
        // which ends the callers' loops.
        if (pos < 0 || pos >= array.length) {
            this.readPos = array.length;
            return -1;
        }
        if (array[pos] == 127) {
            if (pos + 2 >= array.length) {
                this.readPos = array.length;
                return -1;
            }
            this.readPos = ++pos + 2;
            return (array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8);
        }
        if (array[pos] < 127) {
            this.readPos = pos + 1;
            return array[pos];
        }
        this.readPos = pos + 1;
        return -1;
    }
    
    /**
     * The length byte minus 128 gives the length, so 0x84 means 4: the 3 bytes after it are
     * decoded as UTF-8 and readPos becomes pos + 5. Any failure, such as a length below 1 or too
     * few bytes, returns an empty string and leaves readPos unchanged.
     */
    private String readString(final byte[] array, int pos) {
        try {
            final int length = (array[pos] & 0xFF) - 128;
            final byte[] bytes = new byte[length - 1];
            System.arraycopy(array, pos + 1, bytes, 0, length - 1);
            this.readPos = pos += length + 1;
            return new String(bytes, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
}
