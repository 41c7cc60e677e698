/**
 * Drives one map character loaded from a script: the constructor parses its name, motion flag,
 * position records, visibility, passability, speed and frequency, then picks a sprite group and
 * cell size from the type id. Each frame, update() steers any chase or follow, then updateFrame()
 * applies the pending state, direction and speed only once the pixel position has reached the
 * target held in tileX/tileY. It then advances animation and position, computes the draw
 * coordinates and lets updateMotion() choose the next random wander step. draw() queues the
 * sprite, ground circle, bubble and effect, using posY plus a per-type depth offset as the sort
 * key. Scripted actions end through notifyOwner, which reports back to the object passed to
 * setOwner.
 */
public class Level {

	public static int indexOfDirection( String name )
	{
		for ( int i = 0; i < DIRECTION_NAMES.length; i++ ) {
			if ( name.equals( DIRECTION_NAMES[ i ] ) ) {
				return i;
			}
		}

		// Names are matched exactly, so "Up" or " up" falls through to the numeric parse; the
		// indices 0 to 3 returned by the loop equal DIR_UP, DIR_RIGHT, DIR_DOWN and DIR_LEFT.
		return RandomUtil.parseInt( name );
	}

	/**
	 * Each script line is split on spaces and its first word selects the field; lines starting
	 * with npc and unknown keys are skipped. An attrib line must be present, because attribs[0]
	 * supplies type, position and direction after the loop, and its type must index modelIds,
	 * which has 61 entries (0 to 60).
	 */
	public Level( GameScreen father, String[] ascript)
	{
		for(int i=0;i<ascript.length;++i)
		{
			String[] lines=RandomUtil.splitTrimmed(ascript[i]," ");
			// The else chain binds to the inner if, so the npc test guards only the keyed
			// branches; frameCounter below is reset for every line whatever its key.
			if(!lines[0].equals("npc"))
				if(lines[0].equals("name"))
					name=lines[1];
				else if(lines[0].equals("isMotion"))
					motion=lines[1].equals("true");
				else if(lines[0].equals("attrib"))
				{
					// Records are separated by ^, and each needs six comma-separated numbers; a
					// shorter record throws when data[5] is read.
					String[] attrib=RandomUtil.split(lines[1],"^");
					attribs=new int[attrib.length][6];
					for(int j=0;j<attribs.length;++j)
					{
						String[] data=RandomUtil.split(attrib[j],",");
						attribs[j][0]=RandomUtil.parseInt(data[0]);//类型
						attribs[j][1]=RandomUtil.parseInt(data[1]);//格子坐标x
						attribs[j][2]=RandomUtil.parseInt(data[2]);//格子坐标y
						attribs[j][3]=RandomUtil.parseInt(data[3]);
						attribs[j][4]=RandomUtil.parseInt(data[4]);
						attribs[j][5]=RandomUtil.parseInt(data[5]);//方向

						// The stored y is shifted by field 4 and by 16 pixels: for y 100 and field
						// 4 of 32, the result is 84.
						attribs[j][2]=attribs[j][2]-attribs[j][4] + 16;
					}
				}
				else if(lines[0].equals("visible"))
					visible=RandomUtil.evalCondition(lines[1]);
				else if(lines[0].equals("isPass"))
					passable=RandomUtil.evalCondition(lines[1]);
				else if(lines[0].equals("speed"))
					speed=nextSpeed=SPEED_TABLE[RandomUtil.parseInt(lines[1])];
				else if(lines[0].equals("frequency"))
					frequency=FREQ_TABLE[RandomUtil.parseInt(lines[1])];
			frameCounter=0;
		}
		// Only the first record places this character; later records are kept in attribs but are
		// not read here.
		typeId=attribs[0][0];
		posX=attribs[0][1];
		posY=attribs[0][2];
		direction=walkDirection=attribs[0][5];


		state=0;
		nextState=0;
		screen=father;
		animIndex=0;
		modelId=modelIds[typeId];

		nextFacing=facing=direction;

		// resetTile makes the target equal the position, so the first updateFrame sees onTarget
		// true and adopts the initial state.
		resetTile();
		updateCellSize();
	}

	/**
	 * Switching type restarts the animation and re-derives modelId, group and cell size; state and
	 * position are left as they are, so the new sprite takes up the current state on the next
	 * updateFrame.
	 */
	public void setTypeId(int typeId)
	{
		this.typeId=typeId;
		animIndex=0;
		modelId=modelIds[this.typeId];
		updateCellSize();
	}
	/**
	 * 根据npc类型确定模型分组以及单帧的宽高
	 */
	public void updateCellSize()
	{
		// The row index is the model group, and a type found in no row keeps the default group 2.
		// Row 5 lists no types, so this lookup never yields group 5.
		short[][] npcGroup={
				{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,59},

				{18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,44,45,46,47,48,52,56,60},

				{33,34,35,36,37,38,41,42,43,49,50,51,53,54,57},
				{16,17},
				{39,40},
				{},
				{55,58},
		};
		modelGroup=2;//默认组别
		// The scan keeps going after a match, so a type listed in two rows would take the later
		// row.
		for(int i=0;i<npcGroup.length;++i)
			for(int j=0;j<npcGroup[i].length;++j)
				if(typeId==npcGroup[i][j])
					modelGroup=i;
		switch(modelGroup)
		{
		case 0:
			// Group 0 sheets are 4 frames across and 3 rows down: a 64 by 72 image gives 16 by 24
			// cells, which draw() addresses as column frame%4 and row frame/4.
			cellWidth=SpriteRenderer.getImageByIndex(modelId).getWidth()/4;
			cellHeight=SpriteRenderer.getImageByIndex(modelId).getHeight()/3;
			break;
		case 1:
		case 4:
			// Groups 1 and 4 hold two frames side by side in a single row.
			cellWidth=SpriteRenderer.getImageByIndex(modelId).getWidth()/2;
			cellHeight=SpriteRenderer.getImageByIndex(modelId).getHeight();
			break;
		case 2:
		case 5:
			// Groups 2 and 5 use the whole image as one cell.
			cellWidth=SpriteRenderer.getImageByIndex(modelId).getWidth();
			cellHeight=SpriteRenderer.getImageByIndex(modelId).getHeight();
			break;
		case 3:
			// Group 3 holds four frames in a single row.
			cellWidth=SpriteRenderer.getImageByIndex(modelId).getWidth()/4;
			cellHeight=SpriteRenderer.getImageByIndex(modelId).getHeight();
			break;
		case 6:
			// Group 6 takes its frames from the sprite tables instead of slicing the image, so only
			// modelIndex is set and the cell size is left unchanged.
			modelIndex=(short)findIndex(modelId,PropertyTable.spriteIds);
			if(modelIndex==-1)
				System.out.println("没有"+typeId+"的模型");
			break;
		}

	}

	/**
	 * Linear search that returns the first position of icode, cast to byte, or -1 when it is
	 * absent.
	 */
	static byte findIndex(int icode,short[] iArray)
	{
		for(int i=0;i<iArray.length;i++)//遍历所有元素
		{
			if(iArray[i]==icode)
				return (byte)i;
		}
		return -1;
	}

	/**
	 * tileX and tileY hold the pixel position the character is heading to, with tileY kept one
	 * below the matching posY. updateFrame treats the character as arrived when posX equals tileX
	 * and posY equals tileY + 1.
	 */
	public void resetTile()
	{
		tileX = posX;
		tileY = posY - 1;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY()
	{
		// Adds back the 1 that resetTile subtracted, so the result can be compared with posY.
		return tileY + 1;
	}

	void randomizeDirection()
	{
		byte[] dirs = new byte[]
		{ 0, 2, 3, 1 };
		byte[] prob = new byte[]
		{ 0, 0, 0, 1, 1 };
		// randomInt is given length - 1, which suggests an inclusive upper bound; with prob
		// holding {0,0,0,1,1}, walking is chosen in about two of five picks.
		setWalkDirection( dirs[GameScreen.randomInt(dirs.length - 1)]);
		setNextState( prob[GameScreen.randomInt(prob.length - 1)]);
	}

	void updateMotion()
	{
		// Random wandering runs only in canvas state 7, for characters whose script set isMotion
		// true, while no chase, follow or pending action is running and the scene is ready.
		if ( GameCanvas.state != 7 ) {
			return;
		}
		if ( ( motion == false ) || ( chasing == true ) || ( pendingAction == true ) || ( following == true ) )
		{
			return;
		}
		if ( Settings.sceneReady == false ) {
			return;
		}
		// Wanderers always request speed index 1, a divisor of 8, which on a 16-pixel tile means 2
		// pixels per frame; the new speed applies at the next tile boundary.
		setSpeedIndex( 1 );

		// Decisions are made only when the animation has wrapped to index 0, so waitTicks counts
		// animation cycles, not frames.
		if ( animIndex == 0 ) {
			switch ( state )
			{
			case 0 :// 停顿结束后随机换方向
				if ( waitTicks > 0 ) {
					waitTicks--;
				} else {
					randomizeDirection();
					// A walk lasts one more decision after this one, while a pause lasts
					// pauseFrames decisions, 3 by default.
					waitTicks = ( nextState == 1 ? ( byte ) 1 : pauseFrames );
				}
				break;
			case 1 :
				if ( waitTicks > 0 ) {
					waitTicks--;
					setNextState( 1 );
				} else {
					// Back to idle, with a fresh pause before the next random turn.
					setNextState( 0 );
					waitTicks = pauseFrames;
				}
				break;
			}
		}
	}

	public void updateFrame() {
		// frameTable and yOffset are cleared on every call, so only the branch taken below sets
		// them.
		frameTable = null;
		yOffset = 0;
		onTarget = ( posX == tileX ) && ( posY == ( tileY + 1 ) );
		if ( onTarget != false )
		{
			// A trigger during a free walk stops it at this tile boundary; scripted chases and
			// follows ignore it.
			if ( ( state == 1 ) && ( pendingTrigger != false ) && ( chasing == false ) && ( following == false ) )
			{
				setNextState( 0 );
				pendingTrigger = false;
			}
			// State, direction, facing and speed change only here, on a tile boundary, so a
			// character never turns or stops between tiles. A change of state restarts the
			// animation at index 0.
			if ( state != nextState )
			{
				state = nextState;
				animIndex = 0;
			}
			direction = walkDirection;
			facing = nextFacing;
			speed = nextSpeed;
		}
		// stepSize is the number of pixels moved per frame; for example tileWidth 16 with speed 4 gives
		// 4 pixels, so one tile takes 4 frames. A speed of 0 cannot come from SPEED_TABLE.
		stepSize = TileMap.tileWidth / speed;

		// Group 6 animation-table models, except type 58, are driven by sprite-table frames while
		// flying is set; otherwise they use the fixed frame tables further down.
		if((GameScreen.flying)&&(modelGroup==6)&&(typeId!=58))
		{
			// Idle while flying loops over the length of move table 5 of this model, or resets at
			// once when the model has no tables. The pose comes from table 6 facing up, table 5
			// facing down and table 7 for either side, flipped when facing right.
			switch ( state ) {
			case 0 :
				if(animIndex >= (PropertyTable.spriteMoves[modelIndex]==null ? 0 :PropertyTable.spriteMoves[modelIndex][5].length))
				{
					animIndex = 0;
					repeatCount=0;
				}
				switch(facing){
				case DIR_UP:
					loadFrameData((byte)6,false);
					break;
				case DIR_RIGHT:
					loadFrameData((byte)7,true);
					break;
				case DIR_DOWN:
					loadFrameData((byte)5,false);
					break;
				case DIR_LEFT:
					loadFrameData((byte)7,false);
					break;
				}
				pendingTrigger = false;
				// repeatCount holds how many frames the current record stays on screen.
				// loadFrameData reloads it from field 2 once it has reached 0, and only then does
				// animIndex step on.
				repeatCount--;
				if(repeatCount <=0)animIndex++;
				break;
			case 1 :
				if(animIndex == (PropertyTable.spriteMoves[modelIndex]==null ? 0 :PropertyTable.spriteMoves[modelIndex][5].length))
				{
					animIndex = 0;
					repeatCount=0;
				}
				switch(facing){
				case DIR_UP:
					loadFrameData((byte)6,false);
					break;
				case DIR_RIGHT:
					loadFrameData((byte)7,true);
					break;
				case DIR_DOWN:
					loadFrameData((byte)5,false);
					break;
				case DIR_LEFT:
					loadFrameData((byte)7,false);
					break;
				}


				// Unit steps derived from direction: right gives x +1, left x -1, down y +1 and up
				// y -1.
				dirX=(direction == DIR_RIGHT ? 1 : direction == DIR_LEFT ? -1 : 0);
				dirY=(direction == DIR_DOWN ? 1 : direction == DIR_UP ? -1 : 0);

				if ( onTarget != false )
				{
					// On a tile boundary the next tile is claimed through move, which sets moved;
					// followTimer drops once per boundary whether or not the move succeeded.
					move(dirX*TileMap.tileWidth,dirY*TileMap.tileWidth);
					if ( followTimer > 0 )
					{
						followTimer--;
					}
				}
				// While flying, the position advances only on the first frame of each frequency
				// period, by twice stepSize: with stepSize 2 and frequency 3 that is 4 pixels
				// every 3 frames.
				if (moved&&frameCounter==0) {
					posX += dirX * stepSize*2;
					posY += dirY * stepSize*2;
				}
				frameCounter++;

				if ( frameCounter >= frequency )
				{
					frameCounter = 0;
					repeatCount--;
					if(repeatCount <=0)animIndex++;
				}
				break;

			// A one-frame pose: it returns to idle at once and completes any pending scripted
			// action.
			case 2:
				switch(facing){
				case DIR_UP:
					loadFrameData((byte)6,false);
					break;
				case DIR_RIGHT:
					loadFrameData((byte)7,true);
					break;
				case DIR_DOWN:
					loadFrameData((byte)5,false);
					break;
				case DIR_LEFT:
					loadFrameData((byte)7,false);
					break;
				}
				animIndex=0;
				setNextState( 0);
				if ( pendingAction != false ) {
					notifyOwner();
					pendingAction = false;
				}
				mirrored = !(facing == DIR_RIGHT);
				pendingTrigger = false;
				break;
		}
		}

		else	if(typeId==58)
		{
			switch(state)
			{
			// Type 58 loops through move table 0 and handles only state 0; in any other state
			// frame keeps its previous value.
			case 0:
				loadFrameData((byte)0,false);
				pendingTrigger = false;
				repeatCount--;
				if(repeatCount <=0)animIndex++;
				if(animIndex >= (PropertyTable.spriteMoves[modelIndex]==null ? 0 : PropertyTable.spriteMoves[modelIndex][0].length))
				{
					animIndex = 0;
					repeatCount=0;
				}
				break;
			}

		}
		else {
			switch ( state ){
				case 0 :
					// Idle advances one table entry per call, so with group 0's six-entry tables
					// each of the two frames shows for three calls, whatever the frequency.
					setFrameTable( modelGroup, state, animIndex, facing );
					mirrored = !( facing == DIR_RIGHT );
					animIndex++;
					// setFrameTable sets frameTable for every group and facing in states 0 and 1.
					if ( animIndex == frameTable.length ) {
						animIndex = 0;
					}
					pendingTrigger = false;
					// delayFrames, set by setDelay, counts idle frames and notifies the owner on
					// the frame it reaches 0; once at 0 it does nothing further.
					if (delayFrames > 0 ) {
						delayFrames--;
						if (delayFrames == 0 ) {
							notifyOwner();
						}
					}
					break;
				case 1 :
					setFrameTable( modelGroup, state, animIndex, facing );
					mirrored = ( facing != DIR_RIGHT );
					dirX = ( direction == DIR_RIGHT ? 1 : direction == DIR_LEFT ? -1 : 0 );
					dirY = ( direction == DIR_DOWN ? 1 : direction == DIR_UP ? -1 : 0 );

					if ( onTarget ) {
						move( dirX * TileMap.tileWidth, dirY * TileMap.tileWidth );
						if ( followTimer > 0 ) {
							followTimer--;
						}
					}
					// A refused move leaves moved false, so the character keeps animating in place
					// without changing position.
					if ( moved ) {
						posX += dirX * stepSize;
						posY += dirY * stepSize;
					}
					frameCounter++;

					// Animation frames advance once every frequency frames, independently of how
					// fast the character moves.
					if ( frameCounter >= frequency ) {
						frameCounter = 0;
						animIndex++;
						if ( animIndex == frameTable.length ) {
							animIndex = 0;
						}
					}
					break;
				case 2 : {
					setFrameTable( modelGroup, state, animIndex, facing );
					// A hop over four frames that lifts the sprite 5, 10, 5 and 0 pixels, then
					// returns to idle and completes any pending action. animIndex must start below
					// 4, which the reset on a state change ensures.
					byte[] stepYOffsets = new byte[]
					{ -5, -10, -5, 0 };
					yOffset = stepYOffsets[ animIndex ];
					animIndex++;
					if ( animIndex == stepYOffsets.length ) {
						animIndex = 0;
						setNextState( 0);
						if ( pendingAction != false ) {
							notifyOwner();
							pendingAction = false;
						}
					}
					mirrored = facing != DIR_RIGHT;
					pendingTrigger = false;
					break;
				}
				// States 3 and 4 show frame 0 while counting 92 frames; state 3 then holds in
				// state 8 and state 4 returns to idle, and each completes a pending action.
				case 3 :
					frame = 0;
					mirrored = facing != DIR_RIGHT;

					animIndex++;
					if ( animIndex == 92 ) {
						setNextState( 8);
						if ( pendingAction != false ) {
							notifyOwner();
							pendingAction = false;
						}
					}
					break;
				case 4 :
					frame = 0;
					mirrored = facing != DIR_RIGHT;
					animIndex++;
					if ( animIndex == 92 ) {
						setNextState( 0);
						if ( pendingAction != false ) {
							notifyOwner();
							pendingAction = false;
						}
					}
					break;
				// State 8 keeps a still pose until another state is set.
				case 8 :
					frame = 0;
					mirrored = facing != DIR_RIGHT;
					break;
			}

		}

		updateDrawOffsets(typeId, frame);
		// Mirrored sprites use drawOffsets[0] and unmirrored ones use [1]; both equal half the
		// cell width, so the sprite is centered on the tile.
		drawX = ( posX + tileWidth/2 - drawOffsets[mirrored ? 0 : 1] );
		// The vertical draw position depends on type: 42 and 43 draw at posY, 49 draws 10 pixels
		// lower, and every other type 3 pixels higher, each plus the hop lift and drawOffsets[2].
		switch(typeId)
		{
		case 42:
		case 43:
			drawY = ( posY + yOffset + drawOffsets[2] );
			break;
		case 49:
			drawY = ( posY + 10 + yOffset + drawOffsets[2] );
			break;
		default:
			drawY = ( posY - 3 + yOffset + drawOffsets[2] );
			break;
		}
		// The wander decision is made after this frame is computed, so a new nextState takes
		// effect on a later call.
		updateMotion();
	}

	/**
	 * Sets frameTable and frame for a group, state and frame index; the index is taken modulo the
	 * table length, so a value past the end wraps instead of failing.
	 */
	public void setFrameTable(int group , int state , int frameIndex , int facing)
	{
		switch ( group ) {
			case 0 :
				switch ( state ) {
					case 0 :
						switch ( facing ) {
							case DIR_UP :
								// Group 0 frame numbers count across rows of four: 0 to 3 face
								// down, 4 to 7 face sideways and 8 to 11 face up. The walk tables
								// alternate a step frame with the standing frame.
								frameTable = new byte[] { 8, 8, 8, 9, 9, 9 };
								break;
							case DIR_RIGHT :
							case DIR_LEFT :
								frameTable = new byte[] { 4, 4, 4, 5, 5, 5 };
								break;
							case DIR_DOWN :
								frameTable = new byte[] { 0, 0, 0, 1, 1, 1 };
								break;
						}
						frame = frameTable[ frameIndex % frameTable.length ];
						break;
					case 1 :
						switch ( facing )
						{
						case DIR_UP :
							frameTable = new byte[] { 10, 9, 11, 9 };
							break;
						case DIR_RIGHT :
						case DIR_LEFT :
							frameTable = new byte[] { 6, 5, 7, 5 };
							break;
						case DIR_DOWN :
							frameTable = new byte[] { 2, 1, 3, 1 };
							break;
						}
						frame = frameTable[ frameIndex % frameTable.length ];
						break;
					case 2 :
						switch ( this.facing ) {
							case DIR_UP :
								frame = 8;
								break;
							case DIR_RIGHT :
							case DIR_LEFT :
								frame = 4;
								break;
							case DIR_DOWN :
								frame = 0;
								break;
						}
						break;
				}

				break;
			case 1 :
				switch ( state ) {
					case 0 :
						// Type 52 is the reverse of the rest of group 1: still when idle and
						// animated when walking.
						if ( typeId == 52 )
							frameTable = new byte[] { 0 };
						else
							frameTable = new byte[] { 0, 0, 0, 1, 1, 1 };
						frame = frameTable[ frameIndex % frameTable.length ];
						break;
					case 1 :
						if ( typeId == 52 ) {
							frameTable = new byte[] { 0, 0, 0, 1, 1, 1 };
							frame = frameTable[ frameIndex % frameTable.length ];
						}
						else {
							frameTable = new byte[] { 0 };
							frame = 0;
						}
						break;
					case 2 :
						frame = 0;
						break;
				}
				break;
			case 2 :
			case 5 :
				switch ( state ) {
					case 0 :
					case 1 :
						frameTable = new byte[] { 0 };
						frame = 0;
						break;
					case 2 :
						frame = 0;
						break;
				}
				break;
			case 3 :
				switch ( state ) {
					case 0 :
					case 1 :
						switch ( facing ) {
							// Group 3 has its own up frames, 2 and 3; every other facing uses 0
							// and 1.
							case DIR_UP :
								frameTable = new byte[] { 2, 2, 3, 3 };
								break;
							case DIR_DOWN :
							default :
								frameTable = new byte[] { 0, 0, 1, 1 };
								break;
						}
						frame = frameTable[ frameIndex % frameTable.length ];
						break;
					case 2 :
						frame = 0;
						break;
				}
				break;
			case 4 :
				switch ( state ) {
					case 0 :
					case 1 :
						frameTable = new byte[] { 0 };
						// Group 4 shows frame 0 while visible and frame 1 while hidden.
						frame = ( byte ) ( visible ? 0 : 1 );
						break;
					case 2 :
						frame = ( byte ) ( visible ? 0 : 1 );
						break;
				}
				break;
			case 6 :
				switch ( state ) {
					case 0 :
					case 1 :
						frameTable = new byte[] { 0 };
						frame = 0;
						break;
					case 2 :
						frame = 0;
						break;
				}
				break;
		}

	}

	/**
	 * Every type takes the default case: both x offsets are half the cell width, the y offset is
	 * 0, and entry 3 is 18, which draw passes to drawCircle. The frame argument is not consulted.
	 */
	public void updateDrawOffsets( int typeId , int frame ) {
		switch ( typeId ) {
			default :
				drawOffsets[ 0 ] = drawOffsets[ 1 ] = ( short ) ( cellWidth / 2 );
				drawOffsets[ 2 ] = 0;
				drawOffsets[ 3 ] = 18;
				return;
		}
	}

	public void update() {
		if ( following != false ) {
			// A follow ends only when followTimer is 0 and the character stands on its target, so
			// the last tile is always finished. Copying facing into walkDirection undoes a
			// reversed walk.
			if ( ( followTimer == 0 ) && ( posX == tileX ) && ( posY == ( tileY + 1 ) ) ) {
				setNextState( 0);
				following = false;
				walkDirection = facing;
				notifyOwner();
			}
		} else if ( chasing != false ) {
			// Chasing closes the x distance first and then y, one axis at a time. The chase ends
			// only when posX and posY equal the target exactly, so the target must be reachable in
			// whole steps.
			if ( posX < targetX ) {
				setWalkDirection( DIR_RIGHT);
			} else if ( posX > targetX ) {
				setWalkDirection( DIR_LEFT);
			} else if ( posY < targetY ) {
				setWalkDirection( DIR_DOWN);
			} else if ( posY > targetY ) {
				setWalkDirection( DIR_UP);
			} else {
				setNextState( 0);
				chasing = false;
				notifyOwner();
			}
		}
		updateFrame();
	}

	/**
	 * 为载入的动画提供接口
	 * @param framekey 为第几条动画
	 * @param indexflag 为该帧数据中的第几项
	 * @return 对应的数据字节
	 */
	public byte getFrameValue(byte framekey,byte indexflag)
	{
					// Each move record holds frame (0), flip (1), repeat count (2), x offset (3),
					// x offset when mirrored (4) and y offset (5), in the order loadFrameData
					// reads them. A model index of -1 or a model without tables yields 0.
					if(modelIndex == -1)
					{
						System.out.println("有问题！");
						return 0;
					}
					if(PropertyTable.spriteMoves[modelIndex] == null)
						return 0;
					if(PropertyTable.spriteMoves[modelIndex][framekey] == null)
					{
						// The fallback always reads record 0 of table 5, whatever animIndex is.
						return PropertyTable.spriteMoves[modelIndex][5][0][indexflag];//如果本动画无设定，则尝试使用待机动画
					}
					else
						return PropertyTable.spriteMoves[modelIndex][framekey][animIndex][indexflag];
	}

	/**
	 * 一次性完成数据的载入，并进行数据的处理
	 * @param framekey
	 * @param flag 是否反转
	 */
	public void loadFrameData(byte framekey,boolean flag)
	{
		frame = getFrameValue(framekey,(byte)0);//帧数
		// flag inverts the stored flip bit, turning 0 into 1 and 1 into 0, and reads the mirrored
		// x offset from field 4 in place of field 3.
		flipFlag = (byte)(flag ?getFrameValue(framekey,(byte)1)^1: getFrameValue(framekey,(byte)1));//反转
		frameOffsetX = (byte)(getFrameValue(framekey,flag ? (byte)4:(byte)3) * -1);
		// Both offsets are negated, so a stored 10 moves the parts 10 pixels left or up.
		frameOffsetY = (byte)(getFrameValue(framekey,(byte)5) * -1);
		// 重复次数用完后重新读取
		if(this.repeatCount <= 0)
			this.repeatCount=getFrameValue(framekey,(byte)2);
	}

	int depthOffset;

	public void draw() {
		// Hidden characters are skipped, except in group 4, which draws a hidden variant.
		if ( ( !visible )&&modelGroup!= 4) {
			return;
		}
		// depthOffset is reset to 30 on every draw and added to posY as the sort depth; types 49,
		// 53 and 54 replace it and type 55 raises it to 530.
		depthOffset=30;
		switch(this.typeId)
		{

		case 49:
			depthOffset = -80;
			break;
		case 53:
			depthOffset = 0;
			break;
		case 54:
			depthOffset = 62;
			break;
		case 55:
			depthOffset += 500;
			break;
		}

		switch ( modelGroup ) {
			case 0 :
			{
				if(this.typeId == 7)
				{
					switch(this.direction)
					{
					case 0:
						GameScreen.drawCircle(this.posX+this.tileWidth/2-2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset, this.frame%4==0);
						break;
					case 1:case 2:case 3:
						GameScreen.drawCircle(this.posX+this.tileWidth/2+3, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset, this.frame%4==0);
						break;
					}
				}
			// Type 0's circle uses depthOffset + posY as its depth, while every other group 0 type
			// passes depthOffset alone.
			if(this.typeId ==0)
				GameScreen.drawCircle(this.posX+this.tileWidth/2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset+posY,this.frame%4==0);
			else
				GameScreen.drawCircle(this.posX+this.tileWidth/2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset,this.frame%4==0);

				// The source rectangle is column frame%4 and row frame/4 of the cell grid set in
				// updateCellSize.
				SpriteRenderer.addRegionCulled(modelId, drawX, drawY, frame%4 * cellWidth, frame/4 * cellHeight, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
			}
			break;

			case 1 :
				{
					if((typeId != 56)&&(typeId != 52)){
						GameScreen.drawCircle(this.posX+this.tileWidth/2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset,this.frame%4==0);
					}
					switch ( this.typeId )
					{
					case 21:

						// Group 1 frames sit in one row, so the source x is frame times cellWidth;
						// some types shift the draw x by a fixed number of pixels.
						SpriteRenderer.addRegionCulled( modelId, drawX+5, drawY+3, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
						break;
					case 27:
						// Type 27 queues this circle in addition to the one queued above for all
						// group 1 types except 56 and 52.
						GameScreen.drawCircle(this.posX+this.tileWidth/2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset,this.frame%4==0);
						SpriteRenderer.addRegionCulled( modelId, drawX-6, drawY, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
						break;
					case 28:
						SpriteRenderer.addRegionCulled( modelId, drawX+3, drawY, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
						break;
					case 48:
						SpriteRenderer.addRegionCulled( modelId, drawX-3, drawY, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
						break;
					case 60:
						SpriteRenderer.addRegionCulled( modelId, drawX-10, drawY, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
						break;
					default :
						SpriteRenderer.addRegionCulled( modelId, drawX, drawY, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );

						break;
					}
					break;
				}
			case 2 : // 无动作，单一图片
				{
					// These types get no ground circle.
					if((typeId == 42)||(typeId == 43)||(typeId == 49)||(typeId == 54)||(typeId == 53)||
							(typeId==37)||(typeId==41)||(typeId==57)||(typeId==50)||(typeId==51))
					{

					}
					else{
							GameScreen.drawCircle(this.posX+this.tileWidth/2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset, GameMIDlet.frameCount%6/3==0);
					}
					switch ( this.typeId )
					{
					case 30:
							SpriteRenderer.addImageEntry( modelId, drawX, drawY+12, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
							break;
					case 50:
							SpriteRenderer.addImageEntry( modelId, drawX, drawY-2, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
							break;
					default:
							SpriteRenderer.addImageEntry( modelId, drawX, drawY+2, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
							break;
					}
				}
				break;

			case 3 :
				GameScreen.drawCircle(this.posX+this.tileWidth/2, this.posY-3, drawOffsets[3], 8, 0x202020, depthOffset,this.frame%2==0);
				// Only directions 0 and 2 queue the sprite; direction 0 maps frame%2 onto columns
				// 2 and 3, and directions 1 and 3 draw only the circle.
				switch ( this.direction )
				{

				case 0 :
					byte[] npc3Frame = new  byte[]{2,3};
					SpriteRenderer.addRegionCulled( modelId, drawX,drawY, npc3Frame[frame%2] * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
					break;
				case 2 :
					SpriteRenderer.addRegionCulled( modelId, drawX,drawY, frame%2 * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
					break;
				}
				break;

			case 4 :

				// A hidden group 4 character draws the 18 by 18 region that starts 18 pixels in,
				// placed at posX and posY instead of drawX and drawY.
				if ( !visible ) {
					SpriteRenderer.addRegionCulled( modelId, posX, posY, 18, 0, 18, 18, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
				} else {
					SpriteRenderer.addRegionCulled( modelId, drawX, drawY, frame * cellWidth, 0, cellWidth, cellHeight, 36, mirrored ? (byte)0 : (byte)1,posY+depthOffset );
				}
				// drawShadow returns at once when hidden, and frameCount%3 cycles through its
				// three clips.
				drawShadow( modelId, drawX+9, drawY, GameMIDlet.frameCount%3, posY+depthOffset,mirrored,visible );
				break;

			case 5 :
				SpriteRenderer.addImageEntry( modelId, drawX, drawY, 36, (byte)0,posY+depthOffset );
				break;

			case 6:
			{
				// 自定义动画模型，帧数据来自动画表
				if(typeId != 58)
					GameScreen.drawCircle(this.posX+8, this.posY-4, 16, 8, 0x202020,depthOffset+posY, GameMIDlet.frameCount%6/3==0);
				// Here the frame offsets shift the draw position, and the last value passed is the
				// depth used for sorting.
				SpriteRenderer.drawFramePartsAt( modelId, PropertyTable.spriteFrames[this.modelIndex], PropertyTable.spriteClips[this.modelIndex], posX+this.frameOffsetX+8, posY+this.frameOffsetY -4, frame, this.flipFlag!= 0 ,posY+depthOffset);

			}
			break;
		}
		if(this.typeId == 4 )
		switch(this.state)
		{
			case 3:	drawCounter(animIndex,posY+depthOffset);break;
			case 4:drawCounter(92-animIndex,posY+depthOffset);break;
			case 8:drawCounter(92,posY+depthOffset);break;
		}
		// The bubble shows only while screen.bombsSuppressed is set, lockTimer is 0 and the scene
		// is ready, and only on characters whose type matches that of the character at
		// GameScreen.currentNpc, type 0 excepted.
		if ( screen.bombsSuppressed != false && ( lockTimer == 0 ) && ( Settings.sceneReady != false ) )
		{
			if ( ( typeId == GameScreen.npcs[GameScreen.currentNpc].typeId ) && ( typeId != 0 ) )
			{
				// bubbleSequence holds -1 for three of its seven slots, so the bubble shows for 4 of
				// every 7 frames.
				byte bubble = bubbleSequence[ GameMIDlet.frameCount % bubbleSequence.length ];
				if ( bubble >= 0 ) {
					drawBubble( posX + tileWidth / 2, posY, bubble,posY+50);
				}
			}
		}
		// Effect frames are queued last, 16 pixels right of and 40 pixels above the position.
		drawEffectFrames( posX + 16, posY -40, posY+depthOffset);

		}

	/**
	 * Row i of shadowOffsets goes with row i of shadowClips; drawShadow reads offsets 0 and 3 and
	 * passes the clip row as the source rectangle of image 21.
	 */
	static byte[][] shadowOffsets=new byte[][]{{13,9,24,-6},{15,11,27,-4},{10,11,28,-9}};
	static byte[][] shadowClips=new byte[][]{{0,0,22,18},{22,0,26,23},{48,0,21,19}};
	public static void drawShadow(int typeId,int x,int y,int index,int depth,boolean facingRight,boolean visible)
	{
		if(!visible)
			return ;
		SpriteRenderer.addImageRegionBytes( 21, x -shadowOffsets[index][0],y+shadowOffsets[index][3],shadowClips[index],36,(byte)0,depth);
	}

	public void drawCounter(int frameCounter,int depth)
	{



	}
	/**
	 * 绘制气泡
	 * @param x
	 * @param y
	 * @param index
	 * @param depth
	 */
	public static byte[][] bubbleFrames = new byte[][]{{0,0,21,32},{21,0,23,36},{44,0,24,42},{68,0,16,30}};
	/**
	 * Same layout as the shadow tables: entry 0 shifts x left and entry 3 shifts y; the index
	 * comes from bubbleSequence, 0 to 3, drawn from image 165.
	 */
	public static byte[][] bubbleOffsets = new byte[][]{{12,9,33,-1},{13,10,42,-6},{12,12,52,-10},{9,7,50,-20}};
	public void drawBubble(int x,int y,int index,int depth)
	{
		if(!visible)
			return;
		SpriteRenderer.addImageRegionBytes(165, x -bubbleOffsets[index][0], y+bubbleOffsets[index][3], bubbleFrames[index], 36, (byte)0,depth );
	}


	/**
	 * Indices at or past the end of the table are ignored and the previous value is kept; the new
	 * speed waits in nextSpeed until the next tile boundary.
	 */
	public void setSpeedIndex(int index) {
		if ( index >= SPEED_TABLE.length ) {
			return;
		}
		nextSpeed = SPEED_TABLE[ index ];
	}

	/**
	 * Unlike speed, frequency applies at once.
	 */
	public void setFreqIndex(int index) {
		if ( index >= FREQ_TABLE.length ) {
			return;
		}
		frequency = FREQ_TABLE[ index ];
	}

	public void onKey(int keyCode) {
		// Input is ignored during chases, follows and pending actions, and before the scene is
		// ready.
		if ( ( chasing ) || ( pendingAction ) || ( following ) ) {
			return;
		}
		if ( Settings.sceneReady == false ) {
			return;
		}
		switch ( keyCode ) {
			// Each direction has two codes, a negative one and a digit code; 54, 52, 56 and 50 are
			// the ASCII codes of 6, 4, 8 and 2.
			case -4 : // right
			case 54 :
				setNextState( 1);
				setWalkDirection( DIR_RIGHT);
				resetAction();
				break;
			case -3 : // left
			case 52 :
				setNextState( 1);
				setWalkDirection( DIR_LEFT);
				resetAction();
				break;
			case -2 : // down
			case 56 :
				setNextState( 1);
				setWalkDirection( DIR_DOWN);
				resetAction();
				break;
			case -1 : // up
			case 50 :
				setNextState( 1);
				setWalkDirection( DIR_UP);
				resetAction();
				break;
			case 48 : // 0键
			{
				// Key 0 acts only in the idle state. With item 3 unlocked, type 0 takes off as
				// type 55 only when it is the current character, types 1 to 3 toggle
				// bombsSuppressed, and type 55 lands; the break then skips the branches below.
				if ( !SmsPayPage.isLocked( 3 ) && state == 0 ) {
					TileMap map = GameScreen.map;
					switch ( typeId ) {
						case 0 :
							if ( GameScreen.npcs[GameScreen.currentNpc].typeId == 0 ) {
								GameScreen.flying = true;
								screen.bombsSuppressed = true;
								setTypeId( 55 );
							}
							break;
						case 1 :
							if ( GameScreen.npcs[GameScreen.currentNpc].typeId == 1 ) {
								screen.bombsSuppressed = !screen.bombsSuppressed;
							}
							break;
						case 2 :
							if ( GameScreen.npcs[GameScreen.currentNpc].typeId == 2 ) {
								screen.bombsSuppressed = !screen.bombsSuppressed;
							}
							break;
						case 3 :
							if ( GameScreen.npcs[GameScreen.currentNpc].typeId == 3 ) {
								screen.bombsSuppressed = !screen.bombsSuppressed;
							}
							break;
						case 55 :
							// Landing needs a walkable tile that is free or holds NPC 8.
							if ( map.canMoveTo( tileX, tileY ) && ( screen.findNpcAt( tileX, tileY ) == -1 || screen.findNpcAt( tileX, tileY ) == 8 ) ) {
								moved = true;
								GameScreen.flying = false;
								screen.bombsSuppressed = false;
								setTypeId( 0 );
								break;
							}
							// When landing is refused, the flying state and type 55 are set again.
							GameScreen.flying = true;
							screen.bombsSuppressed = true;
							setTypeId( 55 );
							break;
					}
					break;
				}
				// Without the unlock, flightAllowed gives types 0 and 55 the same take-off and
				// landing, without the current-character check.
				if ( GameScreen.flightAllowed && state == 0 ) {
					TileMap map = GameScreen.map;
					switch ( typeId ) {
						case 0 :
							GameScreen.flying = true;
							screen.bombsSuppressed = true;
							setTypeId( 55 );
							break;
						case 55 :
							if ( map.canMoveTo( tileX, tileY ) && ( screen.findNpcAt( tileX, tileY ) == -1 || screen.findNpcAt( tileX, tileY ) == 8 ) ) {
								moved = true;
								GameScreen.flying = false;
								screen.bombsSuppressed = false;
								setTypeId( 0 );
								break;
							}
							GameScreen.flying = true;
							screen.bombsSuppressed = true;
							setTypeId( 55 );
							break;
					}
					break;
				}
				// Otherwise, when flag 158 is 1 and item 3 is still locked, a message is shown.
				if ( Settings.flags[ 158 ] == 1 && SmsPayPage.isLocked( 3 ) ) {
					GameCanvas.showMessage( "欲获得飞行技能,请按右键在商城里购买", 1 );
				}
				break;
			}

		}

	}

	/**
	 * Clears the trigger so a held direction keeps walking, and restarts the animation only when
	 * idle.
	 */
	public void resetAction() {
		pendingTrigger = false;
		if ( state == 0) {
			animIndex = 0;
		}
	}

	/**
	 * 按键与触发键相同时标记触发
	 * @param keyCode
	 */
	public void onTrigger(int keyCode) {
		if ( Settings.sceneReady == false ) {
			return;
		}
		// updateFrame then stops a free walk at the next tile boundary, and idle frames clear the
		// flag.
		if (GameCanvas.lastKey == keyCode) {
			this.pendingTrigger = true;
		}

	}

	public void setNextState(int nextState) {
		// The state is only stored as pending; updateFrame adopts it on a tile boundary, and the
		// value is cast to byte.
		this.nextState = ( byte ) nextState;
	}

	/**
	 * 设置这个ｎｐｃ方位
	 * @param yaw
	 */
	public void setWalkDirection(int yaw) {
		// Both the walking direction and the facing are deferred to the next tile boundary.
		walkDirection = yaw;
		nextFacing = yaw;
	}

	/**
	 * 设置这个npc为追击状态，走向目标点
	 *
	 * @param x
	 * @param y
	 */
	public void setTarget(int x, int y) {
		// The target is a pixel position compared with posX and posY; update steers toward it on
		// each call and notifies the owner on arrival.
		targetX = x;
		targetY = y;
		setNextState( 1);
		chasing = true;
	}

	/**
	 * @param reverse 是否反向
	 * @param timer
	 */
	public void startFollow(boolean reverse, int timer) {
		if (reverse) {
			// (direction + 2) % 4 gives the opposite side, so right 1 becomes left 3 and down 2
			// becomes up 0. nextFacing is left as it is, so the character walks backward.
			walkDirection = (direction + 2) % 4;
		}
		// The timer counts tile boundaries reached while walking; update ends the follow when it
		// hits 0.
		followTimer = timer;
		setNextState( 1);
		following = true;
	}

	/**
	 * @param newstate
	 */
	public void setPending(int newstate) {
		// pendingAction blocks wandering and key input until a state that completes it calls
		// notifyOwner: 2, 3 or 4 on the ground, or 2 while flying.
		pendingAction = true;
		setNextState( newstate);
	}

	/**
	 * @param gridX
	 * @param gridY
	 * @param dir 方位
	 */
	public void reset(int gridX, int gridY,int dir) {
		// Places the character at a pixel position with every direction field set to dir, and
		// resetTile makes it count as arrived so it does not walk back to an old target. state and
		// nextState are not touched.
		visible = true;
		posX = gridX;
		posY = gridY;
		direction = dir;
		walkDirection = dir;
		facing=dir;
		nextFacing = dir;
		resetTile();
	}

	public void hide() {
		visible = false;
	}

	/**
	 * 位移dx dy格的有效性
	 * @param dx
	 * @param dy
	 */
	public void move(int dx, int dy) {
		// dx and dy are pixel distances; updateFrame passes the tile width times -1, 0 or 1.
		TileMap map = GameScreen.map;
		int npcIndex = screen.findNpcAt(tileX+dx,  tileY+dy);
		if ( modelGroup != 6 )
		{
			// Ground characters need a movable cell with no character on it, though a type 49
			// occupant does not block.
			if ((map.canMoveTo(tileX+dx,  tileY+dy)==true) && ((npcIndex == -1) || (GameScreen.npcs[npcIndex].typeId == 49)))
			{
				tileX+=dx;
				tileY+=dy;
				moved = true;
				return;
			}
			// A refused move keeps the old target, so onTarget stays true and the move is tried
			// again at each boundary check.
			moved = false;
		} else {
			// Group 6 tests isPassable instead and ignores other characters.
			if (map.isPassable(tileX+dx,  tileY+dy)==true)
			{
				tileX+=dx;
				tileY+=dy;
				moved = true;
				return;
			}
			moved = false;
		}
	}

	/**
	 * 启动一个特效
	 * @param effectid
	 */
	public void startEffect( int effectid ) {
		// effectid indexes effectIds, 0 to 7; a new call restarts the sequence and replaces any
		// running effect.
		pendingEffect = effectid;
		effectIndex = 0;
	}

	static byte[][] effectFrameTable= new byte[][] {{0, 0, 21, 19},{21, 0, 21, 19},{42, 0, 21, 19}};
	/**
	 * Eight draws per effect: clip 0 twice, clip 1 twice and clip 2 four times, each shifted by
	 * the matching effectOffsetX and effectOffsetY entry.
	 */
	static byte effectSequence[] = new byte[]
	{
			0, 0, 1, 1, 2, 2, 2, 2
	};
	static byte effectOffsetX[]= new byte[]
			{25,26,26,26,26,26,26,26,26};
	static byte effectOffsetY[] = new byte[]
			{0,1,0,1,0,0,0,0,0};
	static short effectIds[] =
	{
			131, 132, 133, 134,135,136,137,138
	};

	/**
	 * Queues one frame per call; after the eighth the effect clears and the owner is notified.
	 * notifyOwner dereferences owner, so setOwner must come before any effect, delay or pending
	 * action that ends this way.
	 */
	public void drawEffectFrames(int x, int y,int depth) {
		if ( pendingEffect == -1 ) {
			return;
		}
		SpriteRenderer.addImageRegionBytes( effectIds[ pendingEffect ], x - effectOffsetX[ effectIndex ], y + effectOffsetY[ effectIndex ] - 1, effectFrameTable[ Level.effectSequence[ effectIndex ] ],36, (byte)0,depth );
		effectIndex++;
		if ( effectIndex >= effectSequence.length ) {
			effectIndex = 0;
			pendingEffect = -1;
			notifyOwner();
		}
	}

	/**
	 * 设置npc的延迟时间
	 * @param frames
	 */
	public void setDelay(int frames) {
		// The countdown runs only in the ground idle state, so this also requests idle.
		delayFrames = frames;
		setNextState( 0);
	}

	public static final byte MOVE_NONE = 0;
	public static final byte MOVE_ONCE = 1;
	public static final byte MOVE_SMOOTH = 2;
	public static final byte MOVE_DANCE = 3;
	public static final byte MOVE_FOLLOW = 4;
	public static final byte MOVE_NUN = 5;
	public static final byte MOVE_ORANGE = 6;

	public static final byte ANIM_IDLE = 8;
	public static final byte ANIM_SPAWN = 7;
	public static final byte ANIM_SPECIAL = 6;

	public static final byte ANIM_DIE = 5;
	public static final byte ANIM_HIT = 4;

	public static final byte ACT_WAIT = 3;
	public static final byte ACT_STAY = 2;
	public static final byte ACT_RUN = 1;
	public static final byte ACT_WALK = 0;

	/**
	 * Direction values run clockwise from up, matching DIRECTION_NAMES and the opposite-direction
	 * arithmetic in startFollow.
	 */
	public static final byte DIR_LEFT = 3;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_UP = 0;
	static final int DEFAULT_LAYER = 1;

	public static final String[] DIRECTION_NAMES;
	/**
	 * npc类型对应的图片id
	 */
	public static short[] modelIds =
	{
			179, 180, 191, 202, 213, 224, 233, 234, 235, 236,
			181, 182, 183, 184, 185, 186, 187, 188, 189, 190,
			192, 193, 194, 195, 196, 197, 198, 199, 200, 201,
			203, 204, 205, 206, 207, 208, 209, 210, 211, 212,
			214, 215, 216, 217, 218, 219, 220, 221, 222, 223,
			225, 226, 227, 228, 229, 230, 231, 232,
			267, 271, 277
	};

	static
	{
		DIRECTION_NAMES = new String[]
		{
				"up", "right", "down", "left"
		};
	}

	static byte[] bubbleSequence = new byte[]{0, 1, 2, 3, -1, -1, -1};
	/**
	 * Speed divides the tile width into steps: on a 16-pixel tile, 16 gives 1-pixel steps and 1
	 * moves a whole tile per frame.
	 */
	static byte[] SPEED_TABLE = new byte[]{16, 8, 4, 2, 1};
	/**
	 * Frames per animation step: index 0 is slowest at 5 frames, and index 4 advances on every
	 * frame.
	 */
	static byte[] FREQ_TABLE = new byte[]{5, 4, 3, 2, 1};

	GameScreen screen;

	short modelIndex;//在动画表中的索引

	/**
	 * state is the running animation state, and nextState is the one adopted at the next tile
	 * boundary.
	 */
	byte
		actType,
		state,
		nextState,
		frame,
		waitTicks;//随机行走的停顿计数

	/**
	 * direction drives movement and facing drives the sprite; walkDirection and nextFacing are
	 * their pending values.
	 */
	int
		direction,
		facing,
		nextFacing,
		walkDirection;

	boolean
		mirrored,
		moved,
		onTarget;

	/**
	 * tileWidth is used for centring and for the circle position; movement steps use
	 * TileMap.tileWidth instead.
	 */
	short tileWidth = 16;
	short tileHeight = 16;

	/**
	 * posX and posY are the drawn pixel position and tileX and tileY the target; cellWidth and
	 * cellHeight come from updateCellSize.
	 */
	int
	cellHeight,
	cellWidth,
	drawX,
	drawY,
	frameCounter,
	frequency,
	speed,
	nextSpeed,
	stepSize,
	tileX, tileY,
	typeId,
	posX, posY;

	int dirX = 0;
	int dirY = 0;

	int[][] attribs;// [数量][类型，格子坐标ｘｙ，？，？，方向]

	byte[] frameTable;
	byte flipFlag;
	byte frameOffsetX;
	byte frameOffsetY;
	/**
	 * Frames left on the current move record while flying; 0 or less makes loadFrameData reload
	 * it.
	 */
	byte repeatCount = 0;
	public static final byte HIT_NONE = 0;
	public static final byte HIT_LIGHT = 1;
	public static final byte HIT_HEAVY = 2;
	public static final byte HIT_CRIT = 3;
	public static final byte HIT_MISS = 4;

	int cellIndexes[];
	int cellSlots[];
	/**
	 * Index into the current frame table, or into move records while flying; in states 3 and 4 it
	 * counts up to 92.
	 */
	int animIndex;
	short[] drawOffsets = new short[ 4 ];


	boolean motion = false;
	short modelId;
	/**
	 * Group 0 to 6 from updateCellSize; it selects the cell slicing, the frame tables and the
	 * drawing path.
	 */
	int modelGroup;

	boolean passable;
	/**
	 * Any nonzero value hides the bubble.
	 */
	int lockTimer;

	String name;

	int followTimer;
	boolean following,
	pendingAction,
	pendingTrigger,
	visible = true;

	int targetX, targetY;
	boolean chasing;
	/**
	 * Number of animation cycles a wanderer pauses between random turns.
	 */
	byte pauseFrames = 3;

	/**
	 * -1 means no effect is running.
	 */
	int pendingEffect = -1;
	int effectIndex;
	public static final byte MODE_IDLE = 3;
	public static final byte MODE_WALK = 1;
	int delayFrames = 0;
	int yOffset;

	/**
	 * Receives finishLabel with pendingMessage when a scripted action ends.
	 */
	RandomUtil owner;
	String pendingMessage;
	/**
	 * 动作结束后通知脚本继续执行
	 */
	public void notifyOwner()
	{
		// Clearing owner after the call means each setOwner covers one completion; a later
		// completion needs a new setOwner.
		owner.finishLabel(pendingMessage);
		owner = null;
		pendingMessage = null;

	}
	/**
	 * @param runner
	 * @param message
	 */
	public void setOwner(RandomUtil runner,String message) {
		// Must be called before the scripted action it waits for, since the completion paths call
		// notifyOwner without checking owner.
		owner = runner;
		pendingMessage = message;
	}

}
