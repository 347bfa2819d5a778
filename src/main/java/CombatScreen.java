/*
 * Runs a turn-based fight screen. processMessage turns incoming text lines into fighters, queued
 * animation steps and menu state, and handleKey turns keys into menu moves, target picking and
 * outgoing commands. paint draws the scene and advances each queued step and floating text frame
 * by frame. All three share units, actions, effects and the cursor fields, so nothing appears
 * until update has fed in the lines that create fighters and steps. A type '9' step ends a round
 * by clearing the queue and, unless the fight has ended, reopening the menu six paints later; an
 * owned pet gets its own menu pass through toggleAssistant.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class CombatScreen implements Screen
{
	private int screenWidth;
	private int screenHeight;
	/**
	 * Fighters in arrival order; targetIndex indexes this vector and findUnit searches it by id.
	 */
	private Vector units;
	/**
	 * Queued LinkInfo steps in the order their lines arrived; paint starts a step only once every
	 * earlier step is due.
	 */
	private Vector actions;
	/**
	 * Floating numbers and texts; paint draws and ages them and drops each one when its timer
	 * reaches zero.
	 */
	private Vector effects;
	/**
	 * -1 when no target is being picked, otherwise the filter code passed to matchesFilter during
	 * the search.
	 */
	private byte pendingAction;
	/**
	 * -1 while the command menu is closed, otherwise the highlighted row from 0 to 3.
	 */
	private byte menuCursor;
	private byte targetIndex;
	private boolean showHp;
	int playerSide;
	/**
	 * Paints left before the menu reopens after a round; 0 and -1 mean no reopen is pending.
	 */
	private byte delay;
	/**
	 * Number drawn at the bottom of the screen, lowered once every seven frames; below zero it is
	 * hidden and target picking is cancelled.
	 */
	private int countdown;
	Image background;
	int bgX;
	int bgY;
	private String skillName;
	private String itemName;
	private String petName;
	private int petCount;
	/**
	 * True while the menu commands the pet: attacks then use the "peta " prefix and the last row
	 * sends "pete" instead of "escape".
	 */
	private boolean assistantMode;
	private SpriteSheet animator;
	/**
	 * Set by "<r>endfight" so that the end-of-round step no longer reopens the menu.
	 */
	private boolean fightEnded;
	/**
	 * Text sent before the target id, including its trailing space.
	 */
	private String actionPrefix;
	private Image bloodImage;

	public CombatScreen()
	{
		// Screen size is copied once, so every layout position computed later uses the size at
		// construction.
		this.screenWidth = MainCanvas.screenWidth;
		this.screenHeight = MainCanvas.screenHeight;
		this.units = new Vector();
		this.actions = new Vector();
		this.effects = new Vector();
		this.pendingAction = -1;
		// Queued "<pmg" lines are blanked with setElementAt rather than removed, so indexes stay
		// valid while the loop walks the shared vector.
		for (int i = 0; i < MainCanvas.messages.size(); i++)
		{
			String message = (String) MainCanvas.messages.elementAt(i);
			if (message.startsWith("<pmg"))
			{
				MainCanvas.messages.setElementAt("", i);
			}
		}
		MainCanvas.gameView.tileSets.removeAllElements();
		MainCanvas.gameView.initFlag = false;
	}
	
	public final int handleKey(int keyCode)
	{
		// -1000 passes straight through; every other path also returns -1000.
		if (keyCode == -1000)
		{
			return -1000;
		}
		// Digit keys give 0 to 9 here; other key codes give values outside that range and fall
		// through to menu and target handling.
		int slot = keyCode - '0';
		int directional = MainCanvas.mapKeyCode(keyCode);
		// 数字键 1、3、7 直接发送快捷指令
		if (slot == 1 || slot == 3 || slot == 7)
		{
			MainCanvas.sendCommand("\u001cf" + slot);
		}
		else if (slot == 9)
		{
			MainCanvas.sendCommand("~f9");
		}
		else if (this.menuCursor >= 0 && !MainCanvas.autoCombat)
		{
			// Directional code 1 moves up and 6 moves down through the four rows with wrap-around,
			// so up from row 0 lands on row 3.
			if (directional == 1)
			{
				this.menuCursor--;
				if (this.menuCursor < 0)
				{
					this.menuCursor = 3;
				}
			}
			else if (directional == 6)
			{
				this.menuCursor++;
				if (this.menuCursor > 3)
				{
					this.menuCursor = 0;
				}
			}
			else if (directional == 8 || keyCode == -6)
			{
				// In assistant mode the rows drive the pet: row 0 starts targeting, rows 1 and 2
				// only show the item or pet-skill list, and row 3 sends "pete"; the cursor reset
				// after the branches closes the menu in every case.
				if (this.assistantMode)
				{
					if (this.menuCursor == 0)
					{
						this.pendingAction = 1;
						this.showHp = true;
						this.targetIndex = 0;
						this.actionPrefix = "peta ";
						// Filter 1 matches facing-1 units that are not defending; with targetIndex
						// 0 the forward search tests index 1 onward and index 0 last.
						this.selectUnit(this.pendingAction, true);
					}
					else if (this.menuCursor == 1)
					{
						if (this.itemName == null)
						{
							MainCanvas.gameView.parseCommand("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
						}
						else
						{
							MainCanvas.gameView.showText(this.itemName, true);
						}
						this.menuCursor = -1;
					}
					else if (this.menuCursor == 2)
					{
						if (this.petName == null)
						{
							MainCanvas.gameView.parseCommand("<pmg(g:z)>\u4f60\u7684\u526f\u5b98\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
						}
						else
						{
							MainCanvas.gameView.showText(this.petName, true);
						}
					}
					else
					{
						MainCanvas.sendCommand("pete");
						MainCanvas.loadProgress = 1;
						this.toggleAssistant();
					}
					this.menuCursor = -1;
				}
				else
				{
					if (this.menuCursor == 0)
					{
						this.pendingAction = 1;
						this.showHp = true;
						this.targetIndex = 0;
						this.actionPrefix = "attack ";
						this.selectUnit(this.pendingAction, true);
						this.menuCursor = -1;
					}
					else if (this.menuCursor == 1)
					{
						if (this.itemName == null)
						{
							MainCanvas.gameView.parseCommand("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
						}
						else
						{
							MainCanvas.gameView.showText(this.itemName, true);
						}
						this.menuCursor = -1;
					}
					else if (this.menuCursor == 2)
					{
						if (this.skillName == null)
						{
							MainCanvas.gameView.parseCommand("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6218\u6597\u6280\u80fd\u3002");
						}
						else
						{
							MainCanvas.gameView.showText(this.skillName, true);
						}
						this.menuCursor = -1;
					}
					else
					{
						MainCanvas.sendCommand("escape");
						if (this.petCount == 0)
						{
							MainCanvas.loadProgress = 1;
						}
						this.menuCursor = -1;
						this.toggleAssistant();
					}
				}
				// Every confirm on the menu pushes this line, which the back key in target mode
				// can later re-queue to bring a menu back.
				MainCanvas.pushMenu("<r>fmenu", 'a');
			}
		}
		else if (this.pendingAction >= 0 && !MainCanvas.autoCombat)
		{
			if (directional == 8 || keyCode == -6)
			{
				// Confirm sends actionPrefix plus the chosen unit's id, clears the marks and the
				// menu stack, and toggleAssistant then opens the pet's menu if a pet is owned and
				// not yet commanded.
				FrameLibrary target = (FrameLibrary) this.units.elementAt(this.targetIndex);
				MainCanvas.sendCommand(this.actionPrefix + target.id);
				if (this.assistantMode)
				{
					MainCanvas.loadProgress = 1;
				}
				this.resetTargets();
				this.showHp = false;
				MainCanvas.menuStack.removeAllElements();
				this.toggleAssistant();
			}
			else if (directional == 1)
			{
				this.selectUnit(this.pendingAction, false);
			}
			else if (directional == 6)
			{
				this.selectUnit(this.pendingAction, true);
			}
			else if (keyCode == -7)
			{
				// Back cancels picking and re-queues the top of menuStack as a message so that
				// update can show it again.
				this.showHp = false;
				this.resetTargets();
				MainCanvas.messages.addElement(MainCanvas.menuStack.peek());
				this.actionPrefix = "";
			}
		}
		return -1000;
	}
	
	public final byte update(Vector messages)
	{
		// index advances only past lines no handler took; a handled line is removed in place, so
		// the next line slides into the same index.
		int index = 0;
		while (index < messages.size())
		{
			Object obj = messages.elementAt(index);
			int consumed = 0;
			// Array entries are never parsed and stay in the vector.
			if (!obj.getClass().isArray())
			{
				consumed = this.processMessage(messages, index);
			}
			if (consumed != 0)
			{
				// A -2 result leaves its line in the vector, and any negative result stops the
				// loop and is returned as the screen's result.
				if (messages.size() > index && consumed != -2)
				{
					messages.removeElementAt(index);
				}
				if (consumed < 0)
				{
					return (byte) consumed;
				}
			}
			else
			{
				index++;
			}
		}
		return 0;
	}
	
	public final void paint(Graphics g)
	{
		// After a round, delay counts paints down from 6; at 0 the menu reopens with a count of
		// 25, and -1 stops further counting. Auto combat holds it still.
		if (this.delay > 0 && !MainCanvas.autoCombat)
		{
			this.delay -= 1;
			if (this.delay == 0)
			{
				this.menuCursor = 0;
				this.countdown = 25;
				this.showHp = true;
				this.delay = -1;
			}
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Anchor 20 is TOP|LEFT in MIDP Graphics.
		g.drawImage(this.background, this.bgX, this.bgY, 20);
		for (int i = 0; i < units.size(); i++)
		{
			FrameLibrary unit = (FrameLibrary) units.elementAt(i);
			int x = unit.posX;
			int y = unit.posY + 4;
			if (unit.person)
			{
				Sprite sprite = null;
				if (unit.spriteName != null)
				{
					sprite = FrameLibrary.find(unit.spriteName);
				}
				if (sprite == null)
				{
					break;
				}
				sprite.drawUnit(g, unit, x, y, MainCanvas.frameCount);
				if (unit.defending)
				{
					MainCanvas.instance.drawIcon(g, x, y - 16, 32);
				}
				int hpBarX;
				// Bars sit to the right of the sprite for facing 0 and to its left otherwise.
				if (unit.facing == 0)
				{
					hpBarX = x + (unit.width / 2 + 4);
				}
				else
				{
					hpBarX = x - (unit.width / 2 + 8);
				}
				int topY = y - unit.height / 2;
				if (this.showHp)
				{
					if (this.bloodImage == null)
					{
						this.bloodImage = MainCanvas.loadImage("blood");
					}
					// Each bar is drawn twice from one strip image: the full 22x8 frame first,
					// then a fill clipped to (value+4)/5 pixels with the image shifted 20 px left
					// so the clip exposes another region; hp 100 gives 20 px, hp 37 gives 8 and hp
					// 1 gives 1.
					g.setClip(hpBarX, topY, 22, 8);
					g.drawImage(this.bloodImage, hpBarX, topY, 20);
					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					if (unit.facing == 0)
					{
						g.setClip(hpBarX + 1, topY, (unit.hp + 4) / 5, 3);
						g.drawImage(this.bloodImage, hpBarX - 20, topY, 20);
					}
					else
					{
						// For facing 1 the fill is right-aligned: a width w starts at hpBarX+22-w,
						// so it shrinks toward the right edge.
						g.setClip(hpBarX + (20 - (unit.hp + 4) / 5) + 2, topY, (unit.hp + 4) / 5, 3);
						g.drawImage(this.bloodImage, hpBarX + (20 - (unit.hp + 4) / 5) - 20, topY, 20);
					}
					if (unit.facing == 0)
					{
						// The mana fill is clipped 4 px lower while the image keeps its y, so it
						// shows a lower row of the same strip.
						g.setClip(hpBarX + 1, topY + 4, (unit.mp + 4) / 5, 3);
						g.drawImage(this.bloodImage, hpBarX - 20, topY, 20);
					}
					else
					{
						g.setClip(hpBarX + (20 - (unit.mp + 4) / 5) + 1, topY + 4, (unit.mp + 4) / 5, 3);
						g.drawImage(this.bloodImage, hpBarX + (20 - (unit.mp + 4) / 5) - 20, topY, 20);
					}
				}
				if (unit.targeted)
				{
					int cursorY = topY - 2;
					if (unit.facing == 0)
					{
						MainCanvas.instance.drawIcon(g, hpBarX + 10, cursorY, 40);
					}
					else
					{
						MainCanvas.instance.drawIcon(g, hpBarX, cursorY, 41);
					}
				}
				// Names are hidden when labelMode is 3, except on the targeted unit; each name is
				// centred on the unit and pushed left to stay 5 px from the right edge.
				if (MainCanvas.labelMode != 3 || unit.targeted)
				{
					int nameX = unit.posX + unit.width / 2 - unit.labelWidths[0] / 2;
					if (nameX + unit.labelWidths[0] > MainCanvas.screenWidth - 5)
					{
						nameX = MainCanvas.screenWidth - unit.labelWidths[0] - 5;
					}
					MainCanvas.drawText(g, nameX, unit.posY - unit.height - MainCanvas.lineHeight, unit.labels[0], unit.labelColors[0], 20);
				}
			}
		}
		int count = this.actions.size();
		// 0 = 保留, 1 = 移除该动作, 2 = 清空全部动作
		byte[] shouldRemove = new byte[count];
		// Steps are checked in queue order and the scan stops at the first one not yet due, so a
		// later step never starts before an earlier one even when its frame is smaller.
		for (int ai = 0; ai < count; ai++)
		{
			LinkInfo action = (LinkInfo) this.actions.elementAt(ai);
			if (action.frame > MainCanvas.frameCount)
			{
				break;
			}
			// The shared animation sheet and its sprite are read once, on the first paint that
			// finds a due step.
			if (this.animator == null)
			{
				byte[] data = MainCanvas.readResource("/c/a.a2");
				this.animator = new SpriteSheet(data, "/c/a.a2");
				byte[] sprData = MainCanvas.readResource("/c/9.chj");
				this.animator.sprite = new Sprite(sprData, "/c/9.ch");
			}
			byte actionComplete;
			if (MainCanvas.frameCount >= action.frame)
			{
				// ticksSinceStart counts frames since the step's start and drives every timed
				// phase below.
				int ticksSinceStart = MainCanvas.frameCount - action.frame;
				FrameLibrary targetUnit;
				FrameLibrary sourceUnit;
				if (action.type == '0')
				{
					// Type '0' shifts the unit 8 px on each paint during its first two ticks (left
					// for facing 0, right otherwise), spawns its texts, and from tick 4 stands 16
					// px ahead of home. It completes when the animation returns above zero, or
					// after two ticks if it has no animation.
					sourceUnit = this.findUnit(action.unitId);
					if (ticksSinceStart < 2)
					{
						if (sourceUnit.facing == 0)
						{
							sourceUnit.posX -= 8;
						}
						else
						{
							sourceUnit.posX += 8;
						}
					}
					// Each add...Text call clears the action's field, so these texts spawn once
					// even though this code runs on every paint.
					if (action.attackText != null)
					{
						this.addAttackText(sourceUnit, action);
					}
					if (action.defendText != null)
					{
						this.addDefendText(sourceUnit, action);
					}
					if (action.text != null)
					{
						this.addSkillText(sourceUnit, action);
					}
					if (ticksSinceStart >= 4)
					{
						// (facing*-2+1)<<4 gives +16 for facing 0 and -16 for facing 1, because +
						// binds tighter than <<.
						sourceUnit.posX = sourceUnit.homeX + (sourceUnit.facing * -2 + 1 << 4);
						sourceUnit.posY = sourceUnit.homeY;
					}
					if (action.animation != null)
					{
						actionComplete = (this.animator.draw(g, action.animation, sourceUnit.facing, sourceUnit.posX, sourceUnit.posY, sourceUnit.posX, sourceUnit.posY, action.frame, MainCanvas.frameCount) > 0)
								? (byte) 1 : (byte) 0;
					}
					else
					{
						actionComplete = (ticksSinceStart >= 2) ? (byte) 1 : (byte) 0;
					}
				}
				else if (action.type == '1')
				{
					// Type '1' closes a quarter of the remaining gap on each paint for four ticks
					// (a 100 px gap shrinks by 25, then 18), then snaps 4 px from the target;
					// after tick 4 it returns to 16 px ahead of home and completes.
					sourceUnit = this.findUnit(action.unitId);
					targetUnit = this.findUnit(action.targetId);
					if (ticksSinceStart < 4)
					{
						sourceUnit.posX += (targetUnit.posX - sourceUnit.posX) / 4;
						sourceUnit.posY += (targetUnit.posY - sourceUnit.posY) / 4;
					}
					else
					{
						if (sourceUnit.facing == 0)
						{
							sourceUnit.posX = targetUnit.posX - 4;
						}
						else
						{
							sourceUnit.posX = targetUnit.posX + 4;
						}
						sourceUnit.posY = targetUnit.posY;
					}
					if (action.text != null)
					{
						this.addItemText(sourceUnit, action);
					}
					if (ticksSinceStart > 4)
					{
						sourceUnit.posX = sourceUnit.homeX + (sourceUnit.facing * -2 + 1 << 4);
						sourceUnit.posY = sourceUnit.homeY;
						actionComplete = 1;
					}
					else
					{
						actionComplete = 0;
					}
				}
				else if (action.type == '2')
				{
					sourceUnit = this.findUnit(action.unitId);
					if (action.text != null)
					{
						this.addSkillText(sourceUnit, action);
					}
					// Type '2' holds the attack number until after tick 2, while the skill text
					// and defence number appear at once.
					if (ticksSinceStart > 2 && action.attackText != null)
					{
						this.addAttackText(sourceUnit, action);
					}
					if (action.defendText != null)
					{
						this.addDefendText(sourceUnit, action);
					}
					actionComplete = (this.animator.draw(g, action.animation, sourceUnit.facing, sourceUnit.posX, sourceUnit.posY, sourceUnit.posX, sourceUnit.posY, action.frame, MainCanvas.frameCount) > 0)
							? (byte) 1 : (byte) 0;
				}
				else if (action.type == '3')
				{
					sourceUnit = this.findUnit(action.unitId);
					int srcX = sourceUnit.posX;
					int srcY = sourceUnit.posY;
					int dstX;
					int dstY;
					// A targetId of -1 aims at the mover's own screen edge and 0 at the opposite
					// edge, both at mid height. Any other value is a unit id.
					if (action.targetId == -1)
					{
						if (sourceUnit.facing == 0)
						{
							dstX = 32;
						}
						else
						{
							dstX = this.screenWidth - 32;
						}
						dstY = srcY = this.screenHeight / 2;
					}
					else if (action.targetId == 0)
					{
						if (sourceUnit.facing == 0)
						{
							dstX = this.screenWidth - 32;
						}
						else
						{
							dstX = 32;
						}
						dstY = srcY = this.screenHeight / 2;
					}
					else
					{
						FrameLibrary target = this.findUnit(action.targetId);
						dstX = target.posX;
						dstY = target.posY;
					}
					if (action.text != null)
					{
						this.addItemText(sourceUnit, action);
					}
					actionComplete = (this.animator.draw(g, action.animation, sourceUnit.facing, srcX, srcY, dstX, dstY, action.frame, MainCanvas.frameCount) > 0)
							? (byte) 1 : (byte) 0;
				}
				else
				{
					FrameLibrary actor;
					if (action.type == '4')
					{
						actor = this.findUnit(action.unitId);
						actor.defending = true;
						actionComplete = 1;
					}
					else if (action.type == '5')
					{
						actor = this.findUnit(action.unitId);
						actor.defending = false;
						actionComplete = 1;
					}
					else if (action.type == '6')
					{
						actor = this.findUnit(action.unitId);
						if (actor != null)
						{
							// Uses the same step-forward rule as "<r>step": 16 px from home in the
							// facing direction.
							actor.posX = actor.homeX + 16 * (actor.facing * -2 + 1);
						}
						actionComplete = 1;
					}
					else if (action.type == '7')
					{
						// Type '7' shows a still banner, centred horizontally a quarter of the way
						// down the screen, with a timer of 4.
						Effect eft = new Effect();
						eft.text = action.text;
						eft.measure();
						eft.x = this.screenWidth / 2 - eft.width / 2;
						eft.targetX = eft.x;
						eft.y = this.screenHeight / 4;
						eft.targetY = eft.y;
						eft.moving = 0;
						eft.timer = 4;
						this.effects.addElement(eft);
						action.text = null;
						actionComplete = 1;
					}
					else if (action.type == '8')
					{
						// Type '8' forwards its text into MainCanvas.messages and completes at
						// once.
						MainCanvas.messages.addElement(action.text);
						action.text = null;
						actionComplete = 1;
					}
					else if (action.type == '9')
					{
						// Type '9' closes the round: every unit snaps home, the menu is scheduled
						// to reopen after six paints unless "<r>endfight" arrived, "eft" is sent,
						// and result 2 clears the whole queue.
						int ui = 0;
						while (ui < this.units.size())
						{
							FrameLibrary unit = (FrameLibrary) this.units.elementAt(ui);
							unit.posX = unit.homeX;
							unit.posY = unit.homeY;
							ui++;
						}
						if (!this.fightEnded)
						{
							this.delay = 6;
							this.showHp = true;
						}
						MainCanvas.sendCommand("eft");
						actionComplete = 2;
					}
					else
					{
						actionComplete = 0;
					}
				}
			}
			else
			{
				actionComplete = 0;
			}
			shouldRemove[ai] = actionComplete;
		}
		// Removal runs backwards so that removing an entry never shifts entries still to be
		// checked; a 2 anywhere clears everything and stops the loop.
		for (int ri = count - 1; ri >= 0; ri--)
		{
			if (shouldRemove[ri] != 0)
			{
				if (shouldRemove[ri] == 2)
				{
					this.actions.removeAllElements();
					break;
				}
				this.actions.removeElementAt(ri);
			}
		}
		int effCount = this.effects.size();
		// Effects are also walked backwards so they can be removed in place.
		for (int ei = effCount - 1; ei >= 0; ei--)
		{
			Effect effect = (Effect) this.effects.elementAt(ei);
			// Effects with a value are drawn as numbers of their kind; the rest are drawn as white
			// text with a 1 px black shadow.
			if (effect.value != null)
			{
				MainCanvas.instance.drawNumber(g, effect.x, effect.y, effect.value, effect.kind);
			}
			else
			{
				g.setClip(effect.x, effect.y, effect.width, 30);
				g.setColor(0);
				g.drawString(effect.text, effect.x + 1, effect.y + 1, 20);
				g.setColor(0xffffff);
				g.drawString(effect.text, effect.x, effect.y, 20);
			}
			// An effect moves and ages only on frames divisible by its period.
			if (MainCanvas.frameCount % effect.period == 0)
			{
				if (effect.moving > 0)
				{
					int dx = Math.abs(effect.targetX - effect.x);
					int dy = Math.abs(effect.targetY - effect.y);
					// The timer is clamped to the larger remaining distance, and each step covers
					// remaining/timer, so the effect lands on its target as the timer reaches 1;
					// for example, 4 px up with timer 4 moves 1 px per step.
					if (effect.timer > dx && effect.timer > dy)
					{
						effect.timer = (dx > dy) ? dx : dy;
					}
					if (effect.timer > 0)
					{
						effect.x += (effect.targetX - effect.x) / effect.timer;
						effect.y += (effect.targetY - effect.y) / effect.timer;
					}
				}
				effect.timer--;
			}
			if (effect.timer == 0)
			{
				this.effects.removeElementAt(ei);
			}
		}
		// While auto combat is on only a banner is shown, so neither the countdown nor the menu is
		// drawn; anchor 17 is TOP|HCENTER.
		if (MainCanvas.autoCombat)
		{
			MainCanvas.instance.drawTiledStrip(g, MainCanvas.screenWidth / 2 - 30, 10, 60, 30);
			MainCanvas.drawText(g, MainCanvas.screenWidth / 2, 23 - MainCanvas.lineHeight / 2, "自动战斗", 0xffffff, 17);
			MainCanvas.drawFrame(g, MainCanvas.screenWidth / 2 - 32, 8, MainCanvas.screenWidth / 2 + 32, 42);
		}
		else
		{
			if (this.countdown >= 0)
			{
				// The icon cycles through four frames, and the count falls by one every seven
				// frames and cancels target picking when it drops below zero.
				MainCanvas.instance.drawIcon(g, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + MainCanvas.frameCount % 4);
				MainCanvas.instance.drawNumber(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0);
				if (MainCanvas.frameCount % 7 == 0)
				{
					this.countdown--;
				}
				if (this.countdown < 0)
				{
					this.resetTargets();
				}
			}
			if (this.menuCursor >= 0 && this.menuCursor < 4)
			{
				MainCanvas.instance.drawTiledStrip(g, this.screenWidth / 2 - 38, this.screenHeight / 2 - 57, 75, 117);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				// Anchor 3 centres the menu image, and the highlight slot moves down 24 px per
				// row.
				g.drawImage(MainCanvas.getCachedImage("fmenu"), this.screenWidth / 2, this.screenHeight / 2, 3);
				MainCanvas.instance.drawSlot(g, this.screenWidth / 2 - 33, this.screenHeight / 2 - 40 + 24 * this.menuCursor, 1);
				MainCanvas.instance.drawSoftKeys(g, "确定", null, false);
				if (this.assistantMode)
				{
					MainCanvas.drawText(g, 0, 0, "选择副官的动作", 0xffffff, 20);
				}
			}
			if (this.pendingAction >= 0)
			{
				MainCanvas.instance.drawSoftKeys(g, "确定", "返回", false);
			}
		}
	}
	
	private void toggleAssistant()
	{
		// Runs after each submitted command. Leaving assistant mode ends the pet's pass.
		// Otherwise, with a pet owned, it reopens the menu at row 0 for the pet with no prefix;
		// with no pet it sets loadProgress to 1, as the other submit paths do.
		if (this.assistantMode)
		{
			this.assistantMode = false;
		}
		else if (this.petCount > 0)
		{
			this.assistantMode = true;
			this.actionPrefix = null;
			this.menuCursor = 0;
		}
		else
		{
			MainCanvas.loadProgress = 1;
		}
	}
	
	private FrameLibrary selectUnit(int filter, boolean forward)
	{
		// Clears every mark, then scans from the unit after targetIndex toward the end (or the one
		// before it toward the start) and wraps around to include the current one. With four
		// units, index 0 and a forward search, it tests 1, 2, 3, then 0. It returns the first
		// match, marked as targeted, or null with targetIndex unchanged.
		FrameLibrary unit = null;
		int count = this.units.size();
		for (int i = 0; i < count; i++)
		{
			unit = (FrameLibrary) this.units.elementAt(i);
			unit.targeted = false;
		}
		int start;
		int end;
		if (forward)
		{
			start = this.targetIndex + 1;
			end = count;
		}
		else
		{
			start = this.targetIndex - 1;
			end = -1;
		}
		int step = (forward ? 1 : -1);
		for (int i = start; forward ? i < end : i > end; i += step)
		{
			unit = (FrameLibrary) this.units.elementAt(i);
			if (this.matchesFilter(filter, unit))
			{
				this.targetIndex = (byte) i;
				unit.targeted = true;
				return unit;
			}
		}
		// 从另一端绕回，包括当前选中的单位
		start = forward ? 0 : count - 1;
		end = forward ? this.targetIndex + 1 : this.targetIndex - 1;
		for (int i = start; forward ? i < end : i > end; i += step)
		{
			unit = (FrameLibrary) this.units.elementAt(i);
			if (this.matchesFilter(filter, unit))
			{
				this.targetIndex = (byte) i;
				unit.targeted = true;
				return unit;
			}
		}
		return null;
	}
	
	// 返回 1 表示已处理，0 表示未处理，-2 表示切换到地图画面
	private int processMessage(Vector vector, int i)
	{
		int result = 0;
		String text = (String) vector.elementAt(i);
		// charAt(6) is the type digit and tokens start at index 8; a delay token of 3 makes the
		// step due three frames from now. Any act line hides the bars, closes the menu, stops the
		// count and cancels target picking.
		if (text.startsWith("<r>act"))
		{
			this.showHp = false;
			MainCanvas.loadProgress = -1;
			this.menuCursor = -1;
			this.countdown = -1;
			LinkInfo action = new LinkInfo();
			action.type = text.charAt(6);
			MainCanvas.instance.initTokenizer(text, 8, ",");
			action.frame = MainCanvas.frameCount + Integer.parseInt(MainCanvas.instance.nextToken());
			if (action.type == '0')
			{
				// Field order differs per type, so each branch reads its tokens in its own order.
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
				action.attackText = MainCanvas.instance.nextToken();
				action.defendText = MainCanvas.instance.nextToken();
				action.text = MainCanvas.instance.nextToken();
				action.animation = MainCanvas.instance.nextToken();
			}
			else if (action.type == '1')
			{
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
				action.targetId = Integer.parseInt(MainCanvas.instance.nextToken());
				action.text = MainCanvas.instance.nextToken();
			}
			else if (action.type == '2')
			{
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
				action.animation = MainCanvas.instance.nextToken();
				action.attackText = MainCanvas.instance.nextToken();
				action.defendText = MainCanvas.instance.nextToken();
				action.text = MainCanvas.instance.nextToken();
			}
			else if (action.type == '3')
			{
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
				action.targetId = Integer.parseInt(MainCanvas.instance.nextToken());
				action.animation = MainCanvas.instance.nextToken();
				action.text = MainCanvas.instance.nextToken();
			}
			else if (action.type == '4')
			{
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
			}
			else if (action.type == '5')
			{
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
			}
			else if (action.type == '6')
			{
				action.unitId = Integer.parseInt(MainCanvas.instance.nextToken());
			}
			else if (action.type == '7')
			{
				action.text = MainCanvas.instance.nextToken();
			}
			else if (action.type == '8')
			{
				action.text = MainCanvas.instance.nextToken();
			}
			// An empty attackText or defendText turns into null, so no floating number is spawned
			// for it. text and animation are kept even when empty.

			if ("".equals(action.attackText))
			{
				action.attackText = null;
			}
			if ("".equals(action.defendText))
			{
				action.defendText = null;
			}
			this.actions.addElement(action);
			if (this.pendingAction != -1)
			{
				this.resetTargets();
			}
			result = 1;
		}
		else if (text.equals("<r>fight"))
		{
			this.countdown = 25;
			this.menuCursor = 0;
			this.showHp = true;
			MainCanvas.loadProgress = -1;
			result = 1;
		}
		else if (text.startsWith("<r>fmenu"))
		{
			this.menuCursor = 0;
			this.showHp = true;
			MainCanvas.menuStack.removeAllElements();
			result = 1;
		}
		else if (text.startsWith("<r>cnt"))
		{
			MainCanvas.inputLocked = false;
			MainCanvas.loadProgress = -1;
			result = 1;
		}
		else if (text.startsWith("<r>select"))
		{
			// charAt(9) is the mode digit, index 10 a separator, and the rest the command. Modes 2
			// and 3 send the command at once; the others start a target search with the command as
			// prefix.
			this.pendingAction = (byte) (text.charAt(9) - '0');
			if (this.pendingAction == 2 || this.pendingAction == 3)
			{
				MainCanvas.sendCommand(text.substring(11));
				this.toggleAssistant();
			}
			else
			{
				this.actionPrefix = text.substring(11) + " ";
				this.showHp = true;
				this.targetIndex = 0;
				FrameLibrary target = this.selectUnit(this.pendingAction, true);
				// When no unit matches, the menu reopens at row 0 and a notice is queued.
				if (target == null)
				{
					this.menuCursor = 0;
					this.actionPrefix = null;
					MainCanvas.messages.addElement("<pmg>没有合适的对象");
				}
			}
			result = 1;
		}
		else if (text.startsWith("<r>step"))
		{
			// Skips one separator after "<r>step" and reads the unit id.
			FrameLibrary unit = this.findUnit(Integer.parseInt(text.substring(8)));
			if (unit != null)
			{
				unit.posX = unit.homeX + 16 * (unit.facing * -2 + 1);
			}
			result = 1;
		}
		else if (text.startsWith("<r>lm"))
		{
			// Tokens start after one separator: the unit id, then the hp and mp values that paint
			// turns into bar widths.
			MainCanvas.instance.initTokenizer(text, 6, ",");
			FrameLibrary unit = this.findUnit(Integer.parseInt(MainCanvas.instance.nextToken()));
			if (unit != null)
			{
				unit.hp = Integer.parseInt(MainCanvas.instance.nextToken());
				unit.mp = Integer.parseInt(MainCanvas.instance.nextToken());
			}
			result = 1;
		}
		else if (text.startsWith("<r>auto"))
		{
			// charAt(8) is the flag after one separator; turning auto combat on also closes the
			// menu and cancels target picking.
			if (text.charAt(8) == '1')
			{
				MainCanvas.autoCombat = true;
				MainCanvas.gameView.addMessage("<msg>开始自动战斗");
				this.menuCursor = -1;
				this.pendingAction = -1;
			}
			else
			{
				MainCanvas.autoCombat = false;
				MainCanvas.gameView.addMessage("<msg>自动战斗已经关闭");
			}
			result = 1;
		}
		else if (text.startsWith("<r>walk") || text.startsWith("<r>follow"))
		{
			// Returns -2, which update leaves in the vector and passes back as its result.
			MainCanvas.overlay = new TileMap();
			System.gc();
			result = -2;
		}
		else if (text.startsWith("<r>person"))
		{
			// Header digits at indexes 10 to 12 give the side, the column count and the slot.
			// Tokens start at 15: name, sprite, id, hp, mp and a defending flag.
			FrameLibrary fighter = new FrameLibrary();
			fighter.person = true;
			MainCanvas.instance.initTokenizer(text, 15, ",");
			String name = MainCanvas.instance.nextToken();
			fighter.spriteName = MainCanvas.instance.nextToken();
			fighter.id = (short) Integer.parseInt(MainCanvas.instance.nextToken());
			fighter.hp = Integer.parseInt(MainCanvas.instance.nextToken());
			fighter.mp = Integer.parseInt(MainCanvas.instance.nextToken());
			fighter.defending = "1".equals(MainCanvas.instance.nextToken());
			fighter.setLabels(name, 1000);
			fighter.labelColors[0] = 0xffffff;
			// A leading ':' on the name marks a highlighted unit, which is placed 20 px further
			// inward and 20 px lower.
			if (fighter.labels[0].startsWith(":"))
			{
				fighter.labels[0] = fighter.labels[0].substring(1);
				fighter.highlighted = true;
			}
			int slot = text.charAt(12) - '0';
			int column = text.charAt(11) - '0';
			// Side '0' puts the unit at x 24 with facing 0; any other side puts it at width-40
			// with facing 1.
			if (text.charAt(10) == '0')
			{
				fighter.facing = 0;
				fighter.depth = 6;
				fighter.homeX = 24;
				// The height is split into column+1 parts: with height 208 and column 2, slot 1
				// stands at y 69 and slot 2 at 138.
				fighter.homeY = this.screenHeight / (column + 1) * slot;
				if (fighter.highlighted)
				{
					fighter.homeX += 20;
					fighter.homeY += 20;
				}
			}
			else
			{
				fighter.facing = 1;
				fighter.depth = 4;
				fighter.homeX = this.screenWidth - 40;
				fighter.homeY = this.screenHeight / (column + 1) * slot;
				if (fighter.highlighted)
				{
					fighter.homeX -= 20;
					fighter.homeY += 20;
				}
			}
			fighter.posX = fighter.homeX;
			fighter.posY = fighter.homeY;
			this.units.addElement(fighter);
			result = 1;
		}
		else if (text.startsWith("<r>skill"))
		{
			// A line with nothing after its separator clears the list, so the menu shows its
			// fallback notice instead.
			if (text.length() < 10)
			{
				this.skillName = null;
			}
			else
			{
				this.skillName = text.substring(9);
			}
			result = 1;
		}
		else if (text.startsWith("<r>item"))
		{
			if (text.length() < 9)
			{
				this.itemName = null;
			}
			else
			{
				this.itemName = text.substring(8);
			}
			result = 1;
		}
		else if (text.startsWith("<r>ownpet"))
		{
			// Only one digit is read, so pet counts range from 0 to 9.
			this.petCount = text.charAt(9) - '0';
			result = 1;
		}
		else if (text.startsWith("<r>peti"))
		{
			String title;
			if (text.length() >= 8)
			{
				title = text.substring(7);
			}
			result = 1;
		}
		else if (text.startsWith("<r>pets"))
		{
			// Unlike skill and item, no separator is skipped: the text starts right after
			// "<r>pets".
			if (text.length() < 8)
			{
				this.petName = null;
			}
			else
			{
				this.petName = text.substring(7);
			}
			result = 1;
		}
		else if (text.startsWith("<r>endfight"))
		{
			this.fightEnded = true;
			result = 1;
		}
		else
		{
			result = 0;
		}
		return result;
	}
	
	private FrameLibrary findUnit(int id)
	{
		// Linear search by id that stops at the first unit whose id matches.
		FrameLibrary unit = null;
		int count = this.units.size();
		int i = 0;
		while (i < count)
		{
			unit = (FrameLibrary) this.units.elementAt(i);
			if (id == unit.id)
			{
				break;
			}
			i++;
		}
		return unit;
	}
	
	private void resetTargets()
	{
		// Ends target picking and clears every unit's mark; it runs on confirm, on back, when the
		// count runs out and when an act line arrives mid-pick.
		this.pendingAction = -1;
		FrameLibrary unit = null;
		int count = this.units.size();
		int i = 0;
		while (i < count)
		{
			unit = (FrameLibrary) this.units.elementAt(i);
			unit.targeted = false;
			i++;
		}
	}
	
	private boolean matchesFilter(int channel, FrameLibrary unit)
	{
		// Filters 0 and 6 pick facing-0 units that are not, or are, defending; 1 picks facing-1
		// units not defending; 5 picks the unit whose id equals playerSide. Any other code matches
		// nothing, so selectUnit returns null.
		boolean result = false;
		if (channel == 0)
		{
			if (unit.facing == 0 && !unit.defending)
			{
				result = true;
			}
		}
		else if (channel == 1)
		{
			if (unit.facing == 1 && !unit.defending)
			{
				result = true;
			}
		}
		else if (channel == 5)
		{
			if (unit.id == this.playerSide)
			{
				result = true;
			}
		}
		else if (channel == 6)
		{
			if (unit.facing == 0 && unit.defending)
			{
				result = true;
			}
		}
		return result;
	}
	
	private void addAttackText(FrameLibrary unit, LinkInfo action)
	{
		// A kind 2 number that starts 8 px left of the unit and 8 px above its top, then rises 4
		// px over four steps.
		Effect effect = new Effect();
		effect.kind = 2;
		effect.value = action.attackText;
		effect.timer = 4;
		effect.x = unit.posX - 8;
		effect.y = unit.posY - unit.height - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.moving = 2;
		this.effects.addElement(effect);
		action.attackText = null;
	}
	
	private void addDefendText(FrameLibrary unit, LinkInfo action)
	{
		// Rises exactly like the attack number but is drawn with kind 1.
		Effect effect = new Effect();
		effect.kind = 1;
		effect.value = action.defendText;
		effect.timer = 4;
		effect.x = unit.posX - 8;
		effect.y = unit.posY - unit.height - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.moving = 2;
		this.effects.addElement(effect);
		action.defendText = null;
	}
	
	private void addSkillText(FrameLibrary unit, LinkInfo action)
	{
		// The text sits at the left screen edge for facing 0, or 10 px in from the right edge
		// otherwise, level with the top of the unit, for four timer steps.
		Effect effect = new Effect();
		effect.text = action.text;
		effect.measure();
		if (unit.facing == 0)
		{
			effect.x = 0;
		}
		else
		{
			effect.x = MainCanvas.screenWidth - effect.width - 10;
		}
		effect.y = unit.posY - unit.height;
		effect.timer = 4;
		this.effects.addElement(effect);
		action.text = null;
	}
	
	private void addItemText(FrameLibrary unit, LinkInfo action)
	{
		// The text slides across the middle third of the screen: with width 176 it moves from 58
		// to 116 for facing 0 and from 116 to 58 otherwise.
		Effect effect = new Effect();
		effect.text = action.text;
		effect.measure();
		if (unit.facing == 0)
		{
			effect.x = this.screenWidth / 3;
			effect.targetX = this.screenWidth / 3 << 1;
		}
		else
		{
			effect.x = this.screenWidth / 3 << 1;
			effect.targetX = this.screenWidth / 3;
		}
		effect.moving = 3;
		effect.timer = 4;
		this.effects.addElement(effect);
		action.text = null;
	}
}
