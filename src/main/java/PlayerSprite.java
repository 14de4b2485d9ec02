/**
 * Steps a sprite's frame animations and applies the movement each frame causes, keeping position,
 * facing and type in the shared state array. requestAnimation uses the priorities table to cut in
 * at once or to wait until the current animation runs out. advanceFrame walks frameIndex down
 * through the frames table, paced by subTick and target. On each step it calls applyFrameEffects,
 * which moves x, offsets the drawn y in state[2] and sets damage. The frames table must be assigned
 * before any animation call.
 */
public class PlayerSprite {
    public byte [][] frames;
    public byte mode;
    public byte animation;
    public byte damage;
    public byte frameIndex;
    public byte frameValue;
    public byte stance;
    public byte stanceTimer;


    /**
     * Index 7 is the horizontal step that walking animations 1 and 2 add to x on each frame.
     */
    public int state[] = {0,76,00,0,0,100,100,4,4,30,0,0,0,0};
    //x, y, drawn y, type, facing

    public static byte [] priorities= {15, 10,10,10,10,45,45,45,65,50,64,65,60,99,50,20,60,45,45};

    /**
     * Per-frame x and y shifts for animations 17 and 18 when the type in state[3] is nonzero; the
     * y row is all zero, so those moves stay level.
     */
    public static byte [][] mountKickOffsets = {{0,0,0,0,0,0,0,15,15,15,15,15,0},
                                {0,0,0,0,0,0,0,0,0,0,0,0,0}};

    /**
     * Shifts for type 0, indexed by the already decremented frameIndex, so each table is read from
     * its last used entry back to the first.
     */
    public static byte [][] kickOffsets = {{0,0,3,8,12,12,10,8,7,4,4,0},
                                {0,0,0,-3,-8,-18,-26,-35,-40,-20,-12,4}};

    public static byte [][] fallOffsets = {{0,0,2,2,4,8,8,9,10,10,6,6,4,0},
                                    {0,0,0,0,0,-12,-17,-23,-26,-30,-23,-12,0,0}};
    public boolean paused = false;
    public boolean frozen = false;

    public boolean started = false;

    public boolean ridden = false;

    public byte riderSlot = -1;
    public boolean riding = false;
    public byte mountSlot = -1;
    public boolean resting = false;
    public boolean visible = true;
    public boolean circling = false;
    public byte shotSlot = -1;
    public int variant = 0;
    public int countdown = 16;
    
    public byte counter = -1;
    public boolean marked = false;

    public int subTick = 0;
    public byte hits = 0;

    public byte points;
    public int frameTimer = 0;

    public int shadowWidth = 2;
    public int shadowHeight = 2;
    public int hitX;
    public int leftEdge;

	public int target;
	public int rightEdge;

    public PlayerSprite()
    {
        // A target of 1 makes each frame last two advanceFrame calls, except in the cases that
        // step on every call.
        target = 1;
        mode = 0;
        animation = 0;
        frameIndex = 0;
        countdown = 16;
        stance = 0;
        frameValue = 0;
        damage = 0;
        stanceTimer = 0;
        leftEdge = 0;
    }

    public void start(int type)
    {
        if(type == 0)
        {
            state[3] = 0;
            started = true;
            countdown = 30;
        }
    }

    public void requestAnimation(int index)
    {
        // a higher-priority animation interrupts the current one
        if (priorities[index]>priorities[animation])
        {
            // Example: requesting 5 (priority 45) while 1 (priority 10) plays replaces it and
            // shows its first step at once.
            loadAnimation(index);
            advanceFrame();
        }
        else
        {
            // Equal or lower priority lets the current animation finish; once frameIndex reaches 0
            // the request loads, so repeating one request loops it.
            if (frameIndex>0)
                advanceFrame();
            if (frameIndex==0)
            {
                loadAnimation(index);
                advanceFrame();
            }
        }
    }

    public void loadAnimation(int index)
    {
        animation = (byte)index;
        // frameIndex starts at the length and is decremented before each read, so frames play from
        // the last index down to 0.
        frameIndex = (byte)frames[animation].length;
        hits = 0;
        frameTimer = 0;
    }

    public void advanceFrame()
    {
        // these cases step every call; otherwise a frame is held for 'target' extra calls
        if((state[3]==0 || animation == 11 || animation==17 || animation==18 || target == -1 || animation==8 || frozen) || (state[3]>4 && riderSlot == 99))
        {
            if(animation==8)
                hits++;
            // Index 2 is reset to y before the effects run, so per-frame vertical offsets don't
            // pile up across steps.
            state[2] = state[1];
            frameIndex--;
            subTick = 0;
            frameValue = frames[animation][frameIndex];
            applyFrameEffects();
            return;
        }

        // With target 1, the first call raises subTick to 1 and the second call steps; a target of
        // -1 is already handled above.
        if(subTick == target)
        {
            state[2] = state[1];
            frameIndex --;
            subTick = 0;
            frameValue = frames[animation][frameIndex];
            applyFrameEffects();
        }
        else
        {
            subTick++;
        }
    }

    public void applyFrameEffects()
    {
        damage = 0;
        switch (animation)
        {
            case 1:
                state[4] = 1;
                // Animations 1 and 2 also set facing (index 4 is 1 for animation 1, 0 for 2); type
                // 4 with target -1 moves 3 more.
                state[0]-= state[7];
                if(state[3] == 4 && target == -1)
                    state[0] -= 3;
            break;
            case 2:
                state[4] = 0;
                state[0]+= state[7];
                if(state[3] == 4 && target == -1)
                    state[0] += 3;
            break;
            case 3:
                state[1] -= 3;
                state[2]-=3;
            break;
            case 4:
                state[1] += 3;
                state[2]+=3;
            break;

            case 5:
                damage = 5;
            break;
            case 6:
                damage = 5;
            break;
            case 7:
                damage = 10;
            break;

            case 11:
                // Facing 0 moves x negatively: at frameIndex 8, x drops by 10 and state[2] sits 26
                // above y.
                state[0] += (state[4]==0?-1:1)*(fallOffsets[0][frameIndex]);
                state[2] += (fallOffsets[1][frameIndex]);
            break;
            case 17:
                damage = 10;
                state[4] = 1;
                if(state[3] == 0)
                {
                    state[0]-= kickOffsets[0][frameIndex];
                    state[2]+= kickOffsets[1][frameIndex];
                }
                else
                {
                    state[0]-= mountKickOffsets[0][frameIndex];
                    state[2]+= mountKickOffsets[1][frameIndex];
                }
            break;
            case 18:
                damage = 10;
                state[4] = 0;
                if(state[3] == 0)
                {
                    state[0]+= kickOffsets[0][frameIndex];
                    state[2]+= kickOffsets[1][frameIndex];
                }
                else
                {
                    state[0]+= mountKickOffsets[0][frameIndex];
                    state[2]+= mountKickOffsets[1][frameIndex];
                }
            break;
        }
    }

}
