/*
 * Runs the game on its own thread: each frame, run() calls tick() to advance timed screen changes,
 * passes any key code recorded by the canvas to handleKey(), then repaints and sleeps out the rest
 * of a 60 ms frame. The byte state selects which screen is shown and how keys act. A transition
 * either sets state directly, or sets nextState plus a timer that tick() counts down before
 * switching. In play, moveBlocks shifts groups of white blocks on the 16x16 grid, and updateGroups
 * regroups the connected blocks, keeping positions and groupEnds in step. Music and effects share
 * the players array.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameEngine implements Runnable {
	// 游戏状态机
	public byte state, nextState;

	// 记录切换状态时记录上个状态，用于返回等等
	public byte returnState;

	/**
	 * Codes held in state, nextState and returnState; no state uses the value 10.
	 */
	public static final byte STATE_LOADING = 0, // 加载动画
			STATE_MENU = 1, // 主菜单
			STATE_LEVEL_SELECT = 2, // 关卡选择
			STATE_PLAYING = 3, // 游戏中
			STATE_PAUSE_MENU = 4, // 游戏中的暂停菜单
			STATE_SOUND_SETTINGS = 5, // 声音设置
			STATE_HELP_MENU = 6, // 帮助菜单
			STATE_HIGH_SCORES = 7, // 分数排名
			STATE_LEVEL_CLEARED = 8, // 过关提示
			STATE_LEVEL_FAILED = 9, // 失败提示
			STATE_HELP_PAGE = 11, // 帮助内容
			STATE_ABOUT = 12, // 关于
			STATE_ALL_CLEARED = 13, // 全部通关
			STATE_EXIT_CONFIRM = 14, // 退出确认
			STATE_PAUSED = 15; // 游戏中左软键切换的画面

	// 按键定义
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;
	private static final int KEY_LEFT = -3;
	private static final int KEY_RIGHT = -4;
	private static final int KEY_FIRE = -5;
	/**
	 * The negative values are the raw game-key codes compared in handleKey; the KEY_NUMn values
	 * are the character codes of the digits 2, 4, 6 and 8, used as alternate movement keys.
	 */
	public static final int KEY_SOFT_LEFT = -6; 
	public static final int KEY_BACK = -11;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_NUM2 = 50; 
	public static final int KEY_NUM4 = 52; 
	public static final int KEY_NUM6 = 54; 
	public static final int KEY_NUM8 = 56; 
	
	// 主循环线程
	private Thread thread;

	// 帧率控制
	private final long framePeriod = 60; // 帧间时间(ms)
	/**
	 * Indexed by stage during STATE_LOADING; with frames of at least 60 ms, the three splash
	 * screens last at least 1.5 s, 1.5 s and 6 s.
	 */
	private final int[] delays = { 25, 25, 100 }; // LOADING状态各种驻留时间（三段）

	private final int maxHoldSteps = 2;
	private final int holdFrames = 60;
	private final int moveFrames = 20;

	/**
	 * Counts frames upward during LOADING and downward elsewhere, where any value above zero means
	 * a timed switch to nextState is pending and keys are ignored.
	 */
	public int timer; // 状态转换时记录间隔时间
	public int scroll = 0; // 滚号(帮助或关于)

	// 音效开关
	private boolean soundOn;
	
	/**
	 * Also holds the pause-menu item and, in HELP_PAGE, the topic index into canvas.helpTexts; the
	 * values 1 to 4 written when leaving a screen put the menu cursor back on the item that opened
	 * it.
	 */
	public int stage; // LOADING状态启动阶段; MENU选项编号; HELP_MENU选项编号
	public int soundToggle = 0; // 声音设置中的选项(0开 1关)
	
	// 画布
	private SugarCubeCanvas canvas = null;
	
	public int level; // 难度级别 1-13
	public int savedLevel; // 载入关卡时的级别
	public int unlockedLevel; // 已解锁的最高级别
	
	// 关卡总数
	public final int levelCount = 13;
	/**
	 * The value 3 only appears briefly inside updateGroups, as a visited mark.
	 */
	public byte[][] grid; // 16x16 网格: 0空 1墙 2白块

	// 白块位置，按分组连续存放
	private byte[][] positions;
	// 每组首个位置上记录该组最后一个白块的下标
	private byte[] groupEnds;

	private boolean busy; // 防止重复处理按键

	public int score; // 游戏得分

	// 通用光标指示菜单项
	public int cursorPos = 0; // 选项偏移（文字上移）

	// Thread周期
	boolean running = true; // while循环

	// 声音
	private Player players[];

	/**
	 * Index of the effect that playSound last started, or -1 when none, so stopSound stops only
	 * that player.
	 */
	private int currentPlayer;

	//定时相关
	private long lastFrameStart; // 记录一帧的开始时间
	private long frameElapsed; // 渲染一帧所花时间
	
	// 退出确认中是否选中确定
	public boolean confirmSelected;

	/**
	 * Reads the highest unlocked level saved by the canvas and prepares the music; thread.start()
	 * is the last step, so every field the loop reads is set before it runs.
	 */
	public GameEngine(SugarCubeCanvas canvas) {
		this.canvas = canvas;

		stage = 0;

		// 解锁关卡
		unlockedLevel = this.canvas.readLevel();

		level = 1; // 设置级别

		// Slot 0 holds the background music; slots 1 to 4 hold the effects created in
		// loadSoundEffects.
		players = new Player[5];

		// 设置初始状态，播放动画数据
		state = STATE_LOADING;
		timer = 0;
		soundOn = true; // 默认开声
		grid = new byte[16][16];
		busy = false;
		confirmSelected = true;

		// 加载音乐
		initBgm();

		// 启动线程
		thread = new Thread(this);
		thread.start();
	}

	// 载入当前级别的关卡
	private void loadLevel() {
		// Rebuilds grid from canvas.levelMaps[level - 1]: entry 0 lists wall cells and entry 1
		// lists white-block cells, as 1-based row/column pairs, hence the -1 on each index. For
		// example, the pair {3, 5} marks grid[2][4]. positions and groupEnds get one slot per
		// white block.
		canvas.dropY = 0xd0; // 掉落高度

		// 复位选项
		stage = 0;

		// 载入音效
		loadSoundEffects();

		// 记录载入的级别
		savedLevel = level;

		// 清空grid
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				grid[i][j] = 0;
			}
		}
		//初始化位置
		for (int i = 0; i < canvas.levelMaps[level - 1][0].length; i++)
			grid[canvas.levelMaps[level - 1][0][i][0] - 1][canvas.levelMaps[level - 1][0][i][1] - 1] = 1; // 墙壁
		// Walls are written first, so a cell listed in both lists ends up white.
		for (int i = 0; i < canvas.levelMaps[level - 1][1].length; i++)
			grid[canvas.levelMaps[level - 1][1][i][0] - 1][canvas.levelMaps[level - 1][1][i][1] - 1] = 2; // 白砖

		// 记录白块信息
		if (positions != null)
			positions = null;
		positions = new byte[canvas.levelMaps[level - 1][1].length][2]; // 记录所有sugarcube位置

		if (groupEnds != null)
			groupEnds = null;
		// Every end starts at zero, so the first updateGroups call counts no old groups and
		// plays no merge sound.
		groupEnds = new byte[canvas.levelMaps[level - 1][1].length];
		for (int i = 0; i < groupEnds.length; i++)
			groupEnds[i] = 0;

		// Must follow both allocations, because it writes positions and groupEnds.
		updateGroups(); // 分组
	}

	// 每帧更新状态计时
	public void tick() {
		// Called once per frame before key handling. In LOADING, timer counts up to delays[stage];
		// each expiry drops that stage's splash image, starts player 0 on reaching stage 2 and,
		// after stage 2, switches to the main menu and releases the music.
		if (state == STATE_LOADING) // LOADING
		{
			timer++;
			if (timer >= delays[stage]) // 计时器，动画持续一段时间后
			{
				// 释放图片
				switch (stage) {
					case 0:
						canvas.splashInternet = null;
						break;
					case 1:
						canvas.splashPublisher = null;
						break;
					case 2:
						canvas.splashLogo = null;
						break;
					default:
						break;
				}

				stage++;
				timer = 0;

				if (stage == 2)
					playSound(0);
				//设置结束，切换到主菜单，并处理音乐
				else if (stage > 2) {
					stage = 0;
					canvas.slidingIn = true;
					state = STATE_MENU; //切换状态
					returnState = STATE_MENU; //返回
					releaseBgm(); // 主菜单释放音乐
				}

				System.gc();
			}
		} else // 不是LOADING
		{
			// When the countdown reaches zero, the state switches to nextState. LEVEL_FAILED,
			// LEVEL_CLEARED and ALL_CLEARED then set up a second timed hop: 60 frames is about 3.6 s
			// and 120 about 7.2 s.
			if (timer > 0) // timer指滑出程度
			{
				// Keys are blocked while this runs, so timer = 20 gives a slide-out 20 frames
				// before the new state appears.
				timer--;
				if (timer <= 0) {
					timer = 0;
					state = nextState;

					canvas.slidingOut = false;

					// 切换状态后进行各种设置
					switch (state) {
						case STATE_HELP_PAGE: //帮助内容
							canvas.slidingIn = true;
							break;
						case STATE_LEVEL_FAILED: //失败提示
							playSound(3);
							nextState = STATE_LEVEL_SELECT;
							timer = 60;
							break;
						case STATE_LEVEL_SELECT: //关卡选择
							// Reaching level select through the timer, after a failure or after
							// clearing everything, restarts at level 1 with zero score.
							level = 1;
							score = 0;
							break;
						case STATE_ABOUT: //关于
							canvas.slidingIn = true;
							break;
						case STATE_MENU: //主菜单
						case STATE_PAUSE_MENU: //游戏中的暂停菜单
							canvas.slidingIn = true;
							break;
						case STATE_PLAYING: //游戏中
							// level was already advanced in handleKey, so a cleared level leads
							// into the next one.
							loadLevel();
							break;
						case STATE_SOUND_SETTINGS: //声音设置
							canvas.slidingIn = true;
							break;
						case STATE_HELP_MENU: //帮助菜单
							canvas.slidingIn = true;
							break;
						case STATE_HIGH_SCORES: //分数排名
							canvas.slidingIn = true;
							canvas.rankedValues = canvas.loadScores();
							break;

						case STATE_LEVEL_CLEARED: //过关提示后进入下一关
							playSound(2);
							nextState = STATE_PLAYING;
							timer = 60;
							break;
						case STATE_ALL_CLEARED: //全部通关
							playSound(4);
							nextState = STATE_LEVEL_SELECT;
							timer = 120;
							break;
					}

					System.gc();
				}
			}
		}
	}

	// 处理按键，全局状态机在这里实现
	public void handleKey(int key) {
		//防止重复触发
		if (busy)
			return;

		// Keys are dropped while the canvas slides a screen in, or while a timed switch runs
		// outside LOADING. LOADING is exempt because its timer counts up and FIRE there skips a
		// splash screen.
		if (canvas.slidingIn)
			return;

		// 正在滑入或者滑出状态不触发任何键盘输入
		if (timer > 0 && state != STATE_LOADING)
			return;

		busy = true;

		// 根据当前游戏状态机处理按键
		stateSwitch: switch (state) {
			// LOADING状态中确定键跳过当前画面
			case STATE_LOADING: {
				// Repeats the step taken when the tick() timer expires, so skipping and timing out
				// leave the same state.
				if (key == KEY_FIRE)
				{
					switch (stage) {
						case 0:
							canvas.splashInternet = null;
							break;
						case 1:
							canvas.splashPublisher = null;
							break;
						case 2:
							canvas.splashLogo = null;
							break;
					}

					timer = 0;
					stage++;

					if (stage == 2)
						playSound(0);
					else if (stage > 2) {
						canvas.slidingIn = true;

						state = STATE_MENU;
						returnState = STATE_MENU; // 返回
						stage = 0;
						releaseBgm(); // 主菜单释放音乐
					}

					System.gc();
				}
				break;
			}

			case STATE_MENU: {
				switch (key) {
					// 导航-文字移动
					case KEY_DOWN: {
						// cursorPos is the top item of the visible window and stage is the
						// selected item; both wrap over the six items. When the selection sits two
						// rows below cursorPos (offset 2, or -4 across the wrap), both advance.
						// For example, stage 5 with cursorPos 3 gives stage 0 and cursorPos 4.
						if ((stage - cursorPos == 2) || (cursorPos - stage == 4)) {
							stage = (stage + 1) % 6;
							cursorPos = (cursorPos + 1) % 6;
						} else
							stage = (stage + 1) % 6;
						// 滚动标识
						canvas.scrollDirection = 1;
						break;
					}

					case KEY_UP: {
						// At the top row the window moves up with the selection; (x + 5) % 6 is x
						// - 1 wrapped, so 0 becomes 5.
						if (cursorPos == stage) {
							cursorPos = (cursorPos + 5) % 6;
							stage = cursorPos;
						} else {
							stage = (stage + 5) % 6;
						}

						// 滚动标识
						canvas.scrollDirection = -1;

						break;
					}

					case KEY_SOFT_LEFT:
					case KEY_FIRE: {
						switch (stage) {
							case 0: {
								// Switches at once without a slide, unlike items 1 to 4, which set
								// nextState and a 20-frame timer for tick() to complete.
								state = STATE_LEVEL_SELECT;
								level = 1;
								break;
							}

							case 1:
								nextState = STATE_SOUND_SETTINGS;
								canvas.slidingOut = true;
								timer = 20;
								stage = 0;
								break;
							case 2: {
								nextState = STATE_HELP_MENU;
								canvas.slidingOut = true;
								timer = 20;
								stage = 0;
								scroll = 0;
								break;
							}

							case 3:
								nextState = STATE_HIGH_SCORES; // 分数排名
								canvas.slidingOut = true;
								timer = 20;
								break;
							case 4:

								nextState = STATE_ABOUT;
								canvas.slidingOut = true;
								scroll = 0;
								timer = 20;
								break;
							case 5:
								state = STATE_EXIT_CONFIRM;
								break;

						}

						break;
					}

					case KEY_SOFT_RIGHT:
					case KEY_BACK:
						state = STATE_EXIT_CONFIRM;
						break;
				}

				break;
			}

			case STATE_LEVEL_SELECT: {
				switch (key) {
					// DOWN lowers the level and UP raises it; both wrap between 1 and levelCount.
					case KEY_DOWN: {
						level--;
						if (level < 1)
							level = levelCount;
						canvas.scrollDirection = 1;
						break;
					}
					case KEY_UP: {
						level++;
						if (level > levelCount)
							level = 1;
						canvas.scrollDirection = -1;
						
						break;
					}

					case KEY_SOFT_LEFT:
					case KEY_FIRE: {
						//选择后进入游戏							
						if (level <= unlockedLevel) // 未解锁不允许进入关卡
						{
							// loadLevel reads level, so it runs before the state switch.
							loadLevel();
							score = 0;
							state = STATE_PLAYING;
						}
						break;
					}

					case KEY_SOFT_RIGHT:
					case KEY_BACK: {
						//取消选择后返回主菜单	
						state = STATE_MENU;
						returnState = STATE_MENU;
						break;
					}
				}

				break;
			}

			case STATE_PLAYING: {
				switch (key) {
					case KEY_NUM8:
					case KEY_DOWN:
					case KEY_NUM2:
					case KEY_UP:
					case KEY_NUM4:
					case KEY_LEFT:
					case KEY_NUM6:
					case KEY_RIGHT: {
						// Returns true only once every white block is in one group; only then is
						// the shape compared with the target, and a single group of the wrong
						// shape ends the level as failed.
						if (moveBlocks(key)) // 白块全部连成一组
						{
							// 判断是否过关，并进行相应操作
							if (isLevelSolved()) {
								level++;
								score += 100;

								if (level > levelCount) //全部通关
								{
									canvas.saveScore(score);
									// After the last level, level is levelCount + 1, so levelCount
									// is what gets saved.
									canvas.saveLevel(level - 1);
									nextState = STATE_ALL_CLEARED;
									timer = 2;
									unlockedLevel = levelCount;
								} else //过关提示：进入下一级
								{
									nextState = STATE_LEVEL_CLEARED;
									
									if (level > unlockedLevel) {
										canvas.saveLevel(level);
										unlockedLevel = level;
									}
									timer = 2;
								}

							} else {
								nextState = STATE_LEVEL_FAILED; //失败提示

								if (level > unlockedLevel) {
									canvas.saveLevel(level);
									unlockedLevel = level;
								}
								canvas.saveScore(score);
							}

							// Every outcome waits 2 frames before tick() switches to nextState.
							timer = 2;
							System.gc();
						}

						break;
					}

					case KEY_SOFT_LEFT:
						state = STATE_PAUSED;
						break;
					case KEY_SOFT_RIGHT:
					case KEY_BACK: {
						//软右键或后退键，弹出暂停菜单
						state = STATE_PAUSE_MENU;
						returnState = STATE_PAUSE_MENU;
						stage = 0;
						cursorPos = 0;
						break;
					}
				}

				break;
			}

			case STATE_PAUSE_MENU: {
				switch (key) {
					case KEY_UP: {
						// Five items, 0 to 4, with a three-row window starting at cursorPos;
						// unlike the main menu, the selection stops at the ends instead of
						// wrapping. For example, stage 3 with cursorPos 0 moves cursorPos to 1.
						if (stage > 0) {
							stage--;

							if (stage < cursorPos)
								cursorPos = stage;

							canvas.scrollDirection = -1;
						}
						break;
					}
					case KEY_DOWN: {
						if (stage < 4) {
							stage++;
							if (stage > cursorPos + 2) // 超过可显示边界
								cursorPos++;
							canvas.scrollDirection = 1;
						}
						break;
					}
					case KEY_SOFT_LEFT:
					case KEY_FIRE: {
						switch (stage) {
							case 0: // 继续
								// Returns with no timer or slide.
								state = STATE_PLAYING;
								break;
							case 1: // 声音
								nextState = STATE_SOUND_SETTINGS;
								timer = 20;
								canvas.slidingOut = true;
								stage = 0;
								break;
							case 2: // 帮助
								nextState = STATE_HELP_MENU;
								timer = 20;
								canvas.slidingOut = true;
								scroll = 0;
								stage = 0;
								break;
							case 3: // 退出到主菜单
								nextState = STATE_MENU;
								timer = 20;
								canvas.slidingOut = true;
								returnState = STATE_MENU;
								
								// Saves unlockedLevel, not level, so leaving mid-level keeps the
								// unlock progress.
								canvas.saveLevel(unlockedLevel);	//记录分与等级
								canvas.saveScore(score);

								stage = 0;
								cursorPos = 0;
								break;
							case 4: // 退出游戏确认
								state = STATE_EXIT_CONFIRM;
								break;
						}
						break;
					}

					case KEY_SOFT_RIGHT:
					case KEY_BACK:
						state = STATE_PLAYING;
						break;
				}

				break;
			}

			case STATE_PAUSED: {
				if (key == KEY_SOFT_LEFT)
					state = STATE_PLAYING;
				break;
			}

			case STATE_SOUND_SETTINGS: {
				switch (key) {
					// Back falls through to the shared exit code below without changing soundOn;
					// UP, DOWN and other keys leave through break stateSwitch and stay on this
					// screen.
					case KEY_SOFT_RIGHT:
					case KEY_BACK:
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE: {
						if (soundToggle == 0) {
							soundOn = true;
						} else {
							soundOn = false;
						}
						break;
					}
					case KEY_UP: // 切换开关选项
					case KEY_DOWN:
						soundToggle = (soundToggle == 0) ? 1 : 0;
						break stateSwitch;
					default:
						break stateSwitch;
				}

				canvas.slidingOut = true;
				// returnState tells whether this screen was opened from the main menu or from the
				// pause menu.
				nextState = returnState;
				timer = 20;

				// 选项与当前设置保持一致
				if (soundOn)
					soundToggle = 0;
				else
					soundToggle = 1;

				stage = 1; // 返回后光标停在声音选项
				
				break;
			}

			case STATE_HELP_MENU: {
				switch (key) {
					case KEY_DOWN: {
						// Four topics, 0 to 3, with a three-row window from scroll; moving from
						// topic 2 to topic 3 with scroll 0 raises scroll to 1.
						if (stage < 3) {
							stage++;
							if (stage - scroll > 2 // 超过可显示边界
							)
								scroll++;
							canvas.scrollDirection = 1;
						}
						break;
					}

					case KEY_UP: {
						if (stage > 0) {
							stage--;
							if (scroll > stage) {
								scroll = stage;
							}
							canvas.scrollDirection = -1;
						}
						break;
					}

					case KEY_SOFT_LEFT:
					case KEY_FIRE: {	//进入所选帮助内容
						// stage keeps the topic index, which HELP_PAGE uses for
						// canvas.helpTexts[stage]; scroll is reused as the line offset of the
						// page.
						nextState = STATE_HELP_PAGE; 
						canvas.slidingOut = true;
						timer = 20;
						scroll = 0;
						break;
					}

					case KEY_SOFT_RIGHT:
					case KEY_BACK: {
						nextState = returnState;
						canvas.slidingOut = true;
						timer = 20;
						// Help is item 2 in both the main menu and the pause menu, so the cursor
						// returns to it either way.
						stage = 2;
						break;
					}
				}
				break;
			}

			// 分数排名
			case STATE_HIGH_SCORES: {
				if (key != KEY_SOFT_RIGHT && key != KEY_FIRE && key != KEY_BACK)
					break;
				canvas.slidingOut = true;
				nextState = returnState;
				timer = 20;
				// 3 is the High Scores item of the main menu, the only screen here that opens this
				// one.
				stage = 3;
				break;
			}

			// 退出确认
			case STATE_EXIT_CONFIRM: {
				switch (key) {
					case KEY_SOFT_RIGHT:
					case KEY_BACK: {
						//取消退出
						confirmSelected = true;
						// Goes back with no slide; confirmSelected is reset so the dialog opens on
						// confirm next time.
						state = returnState;
						break;
					}

					// Left and right both switch between the confirm and cancel choices.
					case KEY_LEFT:
					case KEY_RIGHT: {
						//两者相同
						confirmSelected = !confirmSelected;
						break;
					}

					case KEY_SOFT_LEFT:
					case KEY_FIRE: {
						// 选中确定则记录分数并退出
						if (confirmSelected) {
							canvas.saveScore(score);
							// Ends the while loop in run(), which then destroys the MIDlet once
							// the current frame finishes.
							running = false;
						} else {
							confirmSelected = true;
							state = returnState;
						}
						break;
					}
				}
				break;
			}

			// 帮助内容
			case STATE_HELP_PAGE: {
				switch (key) {
					case KEY_SOFT_RIGHT:
					case KEY_BACK: {
						// 返回帮助菜单
						canvas.slidingOut = true;
						// Restores the help-menu window: topic 3 needs scroll 1 to stay in the
						// three-row window, while topics 0 to 2 fit at scroll 0.
						if (stage == 3) {
							scroll = 1;
						} else {
							scroll = 0;
						}
						timer = 20;
						nextState = STATE_HELP_MENU;
						break;
					}
					case KEY_DOWN: {
						// A page shows five lines, so scrolling stops when the last line is
						// visible; 8 lines allow scroll values 0 to 3.
						if (scroll + 5 < canvas.helpTexts[stage].length) {
							scroll++;
							canvas.scrollDirection = 1;
						}
						break;
					}
					case KEY_UP: {
						if (scroll > 0) {
							scroll--;
							canvas.scrollDirection = -1;
						}
						break;
					}
				}
				break;
			}

			// 关于
			case STATE_ABOUT: {
				switch (key) {
					case KEY_SOFT_RIGHT:
					case KEY_BACK: {
						// 返回主菜单
						nextState = STATE_MENU;
						timer = 20;
						canvas.slidingOut = true;
						scroll = 0;
						// Returns the main-menu cursor to About, item 4.
						stage = 4;
						break;
					}
					case KEY_UP: {
						if (scroll > 0) {
							scroll--;
							canvas.scrollDirection = -1;
						}
						break;
					}
					case KEY_DOWN: {
						if (scroll + 5 < canvas.aboutTexts.length) {
							scroll++;
							canvas.scrollDirection = 1;
						}
						break;
					}
				}
				break;
			}
		}

		// 一次性结束挂起所有按键处理
		busy = false;
	}

	/**
	 * serviceRepaints waits for drawing to finish, so frameElapsed covers update plus paint; a
	 * frame slower than framePeriod gets no sleep.
	 */
	public void run() {
		while (running) {
			// 获得操作前时间
			lastFrameStart = System.currentTimeMillis();
			
			// 更新状态计时
			tick();
			
			// 处理按键
			if (canvas.lastKeyCode != 0) {
				// The code is cleared even when handleKey ignored it, so a key pressed during a
				// slide is dropped rather than queued.
				handleKey(canvas.lastKeyCode);
				canvas.lastKeyCode = 0;
			}

			// 触发绘制
			canvas.repaint();
			canvas.serviceRepaints(); //等待

			// 限制帧率
			frameElapsed = System.currentTimeMillis() - lastFrameStart;

			// 没渲染完就延时到规定时间
			if (frameElapsed < framePeriod) {
				try {
					// For example, a 20 ms frame sleeps 40 ms.
					Thread.sleep(framePeriod - frameElapsed);
				} catch (Exception e) {
					e.printStackTrace(); //中断异常
				}
			}
		}

		// 退出
		PaneMIDlet.instance.notifyDestroyed();
	}

	// 按方向移动白块，返回白块是否全部连成一组
	private boolean moveBlocks(int key) {
		// Maps the key to a one-cell step, then for each group tests every block's target cell
		// against the grid bounds and walls; the group moves only if all of its blocks can. Other
		// white blocks never stop a move. After regrouping, the result is true when the group
		// starting at index 0 ends at the last index, meaning one group holds every block.
		int x = 0; // 列变化
		int y = 0; // 行变化

		int beginPos;
		byte endPos;
		boolean solved = false;

		int i = 0;

		// 方向键决定行列变化
		switch (key) {
			case KEY_DOWN:
			case KEY_NUM8: // 向下
				y = 1;
				break;
			case KEY_LEFT:
			case KEY_NUM4: // 向左
				x = -1;
				break;
			case KEY_UP:
			case KEY_NUM2: // 向上
				y = -1;
				break;
			case KEY_RIGHT:
			case KEY_NUM6: // 向右
				x = 1;
				break;
			default:
				break;
		}

		// 对每个分组，检查行进方向是否有墙，若没有则移动到下一个位置
		for (; i < groupEnds.length; i = endPos + 1) {
			// Groups are stored contiguously, and groupEnds[start] is the last index of the
			// group, so endPos + 1 is where the next group starts.
			beginPos = i;
			endPos = groupEnds[i];

			// Stops at the first block that can't move, leaving i <= endPos; the outer step i =
			// endPos + 1 then skips to the next group.
			while (i <= endPos && positions[i][1] + x >= 0 && positions[i][0] + y >= 0
					&& positions[i][1] + x <= 15 && positions[i][0] + y <= 15
			// 先检查边界再检查墙
					&& grid[positions[i][0] + y][positions[i][1] + x] != 1
			) {
				i++;
			}

			// 整组都能移动
			if (i > endPos) {
				for (int j = beginPos; j <= endPos; j++) {
					// All old cells are cleared before any new cell is set, because a block's new
					// cell can be the old cell of another block in the same group.
					grid[positions[j][0]][positions[j][1]] = 0; // 清零原位置

					// 移动的时候，所有元素一定在y和x上有一样的变化
					positions[j][0] += y;
					positions[j][1] += x;
				}

				for (int j = beginPos; j <= endPos; j++)
					grid[positions[j][0]][positions[j][1]] = 2; // 标记新位置
			}
		}

		// 更新方块的分组数据
		updateGroups();

		if (groupEnds[0] == groupEnds.length - 1)
			solved = true;

		return solved;
	}

	// 分组算法,重新调用该算法把白块重新分组
	private void updateGroups() {
		// Flood-fills each connected set of white cells (up, left, down and right neighbours) in
		// row-major scan order, storing each set contiguously in positions, which also serves as
		// the breadth-first queue between pos and endPos. The old ends are kept so the number of
		// groups before and after can be compared.
		byte[] oldGroupEnds = new byte[groupEnds.length];

		System.arraycopy(groupEnds, 0, oldGroupEnds, 0,
				groupEnds.length);

		// 基本算法，遍历网格，遇到2就不断取出放末尾
		int pos = 0;

		int i, j;

		// 复位块长度默认为0
		for (i = 0; i < groupEnds.length; i++)
			groupEnds[i] = 0;

		// 遍历推箱矩阵

		for (i = 0; i < 16; i++) {
			for (j = 0; j < 16; j++) {
				if (grid[i][j] == 2) {
					grid[i][j] = 3; // 标记已加入
					positions[pos][0] = (byte) i; // 群组的第一个元素开始
					positions[pos][1] = (byte) j;
					int beginPos = pos; // 群组第一个cube
					int endPos = pos; // 群组最后个cube

					while (pos <= endPos) {
						byte tempi = positions[pos][0];
						byte tempj = positions[pos][1];

						if (tempi > 0 && grid[tempi - 1][tempj] == 2) {
							grid[tempi - 1][tempj] = 3; //标示找到过
							endPos++; //增加一个
							positions[endPos][0] = (byte) (tempi - 1);
							positions[endPos][1] = tempj;
						}

						if (tempj > 0 && grid[tempi][tempj - 1] == 2) {
							grid[tempi][tempj - 1] = 3;
							endPos++;
							positions[endPos][0] = tempi;
							positions[endPos][1] = (byte) (tempj - 1);
						}

						if (tempi < 15 && grid[tempi + 1][tempj] == 2) // 检查该块下方
						{
							grid[tempi + 1][tempj] = 3;
							endPos++;
							positions[endPos][0] = (byte) (tempi + 1);
							positions[endPos][1] = tempj;
						}

						if (tempj < 15 && grid[tempi][tempj + 1] == 2) {
							grid[tempi][tempj + 1] = 3;
							endPos++;
							positions[endPos][0] = tempi;
							positions[endPos][1] = (byte) (tempj + 1);
						}

						pos++;
					}

					// Only a group's first slot receives its end, and the other slots stay 0. For
					// example, blocks at (0,0), (0,1) and (5,5) give groupEnds {1, 0, 2}.
					groupEnds[beginPos] = (byte) endPos;
				}
			}
		}

		// 复位至默认值
		for (i = 0; i < 16; i++) {
			for (j = 0; j < 16; j++) {
				if (grid[i][j] == 3)
					grid[i][j]--;
			}
		}

		// Counting non-zero ends from slot 1 yields the number of groups minus one, since slot 0
		// always starts a group and any later start i has an end of at least i; in the example
		// above the count is 1. A drop in the count means groups merged, which plays sound 1.
		int oldCount = 0;
		int newCount = 0;

		// 统计旧分组数
		for (i = 1; i < oldGroupEnds.length; i++)
			if (oldGroupEnds[i] != 0)
				oldCount++;

		for (i = 1; i < groupEnds.length; i++)
			if (groupEnds[i] != 0)
				newCount++;

		if (newCount < oldCount) {
			playSound(1);
		}

		System.gc();
	}

	// 判断是否过关
	private boolean isLevelSolved() {
		// Finds the bounding box of all white cells, then encodes each row of it as a binary
		// number, with the leftmost cell as the highest bit, and compares it with
		// canvas.pieceShapes[level - 1], one value per row. For example, the row white, empty,
		// white builds val 1, 2, 5. Only the box height is checked before the row values.
		int row1 = 16;
		int col1 = 16;
		int row2 = 0;
		int col2 = 0;

		int val = 0;

		boolean solved = true;

		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++)
				if (grid[i][j] == 2) {
					if (i > row2)
						row2 = i;
					if (i < row1)
						row1 = i;
					if (j > col2)
						col2 = j;
					if (j < col1)
						col1 = j;
				}

		//计算白块区域的高
		int levelHeight = row2 - row1 + 1;

		if (levelHeight != canvas.pieceShapes[level - 1].length)
			solved = false;
		else {
			for (int i = row1; i <= row2 && solved; i++) {
				val = 0;

				for (int j = col1; j <= col2; j++) {
					if (grid[i][j] == 2) {
						val *= 2;
						val++;
					} else
						val *= 2;
				}

				if (val != canvas.pieceShapes[level - 1][i - row1])
					solved = false;
			}
		}

		return solved;
	}

	/**
	 * Creates and prefetches the music player in slot 0 from /sound/0.mid; errors are printed and
	 * not rethrown.
	 */
	public void initBgm() {
		try {
			// 数组中第一个为音乐，后面的为音效
			players[0] = null;

			InputStream in;

			in = this.getClass().getResourceAsStream("/sound/0.mid");
			players[0] = Manager.createPlayer(in, "audio/midi");
			// 播放前准备(分配资源)
			players[0].realize();
			players[0].prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the music if it is playing, frees it, and sets slot 0 to null.
	 */
	public void releaseBgm() {
		// 释放bgm资源(第0项)
		try {
			if (players[0].getState() == Player.STARTED)
				players[0].stop();
			players[0].deallocate();
			players[0] = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from each loadLevel: closes the effect players of the previous level, then creates
	 * and realizes slots 1 to 4 from /sound/1.mid to /sound/4.mid. currentPlayer is reset first,
	 * so stopSound won't touch a player that is about to be closed.
	 */
	public void loadSoundEffects() {
		int sound = 0;

		currentPlayer = -1;

		for (sound = 1; sound < 5; sound++) {
			try {
				if (players[sound] != null)
					players[sound].close();
				players[sound] = null;

				InputStream in = this.getClass().getResourceAsStream(
						"/sound/" + sound + ".mid");

				players[sound] = Manager.createPlayer(in, "audio/midi");

				// 播放前准备（分配资源）
				players[sound].realize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Does nothing while sound is off. Otherwise it stops the last sound started here, so at most
	 * one of them plays at a time, and records the index for stopSound.
	 */
	public void playSound(int sound) {
		if (soundOn == false)
			return;

		// 停止已启动的音效
		stopSound();

		try {
			players[sound].start();
			currentPlayer = sound;
		} catch (MediaException me) {
			me.printStackTrace();
		}

	}

	// 停止当前音效
	public void stopSound() {
		if (currentPlayer == -1)
			return;

		try {
			players[currentPlayer].stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		currentPlayer = -1;
	}

}
