/*
 * Tracks keys as bitmasks, one bit per key, refreshed once per tick by update. Input comes from a
 * six-slot ring queue filled by enqueue, falling back to deviceKeys when it is empty. While
 * commandsActive is set, input instead comes from a script of four-value groups added by
 * loadCommands. Each update turns the next mask into heldKeys, derives pressedKeys and
 * repeatedKeys from it, and the is* methods only test those masks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class KeyInput
{
    /**
     * heldKeys is the mask down this tick, pressedKeys the bits newly down, repeatedKeys a quick
     * second press, and lastKeys the press still waiting for such a repeat.
     */
    public static int heldKeys = 0, pressedKeys = 0, repeatedKeys = 0, lastKeys = 0;
    public static int repeatCount = 0;
    /**
     * Returned by dequeue whenever the queue is empty, so it acts as the resting mask between
     * queued events.
     */
    public static int deviceKeys = 0;
    
    /**
     * Ring buffer indexed modulo 6; one slot stays free so that head == tail means empty, which
     * limits it to five waiting masks.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail = 0, queueHead = 0;

    public static Vector commands = new Vector();
    public static boolean commandsActive;

    public static void reset()
    {
        heldKeys = 0;
        pressedKeys = 0;
        repeatedKeys = 0;
        lastKeys = 0;
        repeatCount = 0;
        deviceKeys = 0;

        for (int i = 0; i < 6; i++) { keyQueue[i] = 0; }

        queueHead = queueTail = 0;
    }

    public static boolean enqueue( int key )
    {
        // Full when advancing the tail would meet the head, e.g. head 2 and tail 1; the key is
        // then dropped and false is returned.
        if ((queueTail + 1) % 6 == queueHead)
        {
            return false;
        }

        keyQueue[queueTail] = key;
        queueTail = (queueTail + 1) % 6;

        return true;
    }

    private static int dequeue()
    {
        if (queueTail == queueHead) { return deviceKeys; }

        int value = keyQueue[queueHead];

        queueHead = (queueHead + 1) % 6;

        return value;
    }

    /**
     * Gives the same mask keyCodeToMask gives for that keypad key: 0 to 9 are the digit keys, 10
     * is star and 11 is pound; any other index yields -1, which sets every bit.
     */
    private static int keyIndexToMask( int index )
    {
        switch ( index )
        {
        case 0: return 16;
        case 1: return 32;
        case 2: return 1;
        case 3: return 64;
        case 4: return 4;
        case 5: return 16384;
        case 6: return 8;
        case 7: return 256;
        case 8: return 2;
        case 9: return 512;
        case 10: return 1024;
        case 11: return 2048;
        }
        return -1;
    }

    /**
     * Appends to any groups already queued; update reads each four values as key index, hold type,
     * press ticks and wait count.
     */
    public static void loadCommands( int[] array )
    {
        commandsActive = true;

        for ( int i = 0; i < array.length; i++ )
        {
            commands.addElement( String.valueOf(array[i]) );
        }
    }

    public static void update()
    {
        int keys = 0;

        if (commandsActive)
        {
            if ( commands.size() == 0 )
            {
                commandsActive = false;

                if ( GameState.previousScreen == 13 )
                {
                    GameState.setScreen( GameState.previousScreen );
                }
                return;
            }

            int pressTicks = Integer.parseInt( (String) commands.elementAt(2) );
            int holdType = Integer.parseInt( (String) commands.elementAt(1) );
            int count = Integer.parseInt( (String) commands.elementAt(3) );
            int key = keyIndexToMask( Integer.parseInt( (String) commands.elementAt(0) ) );

            // Hold type 2 drops the key from heldKeys first, so it counts as a new press even if
            // it was already down.
            if (holdType == 2) { heldKeys &= ~key; }

            // For a group {0, 0, 2, 1}: two ticks hold mask 16 while press ticks fall to 0, then
            // one tick resets all key state and lowers the count to 0, and the next tick removes
            // the group and releases the key.
            if (pressTicks == 0)
            {
                keys = keys & (~key);

                if (count > 0)
                {
                    reset();
                    count--;
                    commands.removeElementAt(3);
                    commands.insertElementAt( String.valueOf(count), 3 );
                    return;
                }
                else
                {
                    commands.removeElementAt(3);
                    commands.removeElementAt(2);
                    commands.removeElementAt(1);
                    commands.removeElementAt(0);
                }
            }
            else
            {
                keys = key;

                // A negative press-tick value keeps the key down on every tick without being
                // counted down, so that group stays at the head of the script.
                if (pressTicks > 0)
                {
                    pressTicks = pressTicks - 1;
                    commands.removeElementAt(2);
                    commands.insertElementAt( String.valueOf(pressTicks), 2 );
                }
            }
            pressedKeys = keys & ~heldKeys;
            heldKeys = keys;
        }
        else
        {
            keys = dequeue();
            pressedKeys = keys & ~heldKeys;
            heldKeys = keys;
        }

        // repeatCount is zeroed on each fresh press, so a press of the same mask while it is still
        // below 4, e.g. three ticks later, lands in repeatedKeys; clearing lastKeys makes a third
        // press start over.
        repeatCount++;

        if (pressedKeys != 0)
        {
            if (lastKeys != 0 && repeatCount < 4 && lastKeys == pressedKeys)
            {
                repeatedKeys = pressedKeys;
                lastKeys = 0;
            }
            else
            {
                repeatCount = 0;
                repeatedKeys = 0;
                lastKeys = pressedKeys;
            }
        }
        else
        {
            // repeatedKeys lasts one tick, since the next tick without a new press clears it.
            if (repeatedKeys != 0)
            {
                repeatedKeys = 0;
            }
        }
    }

    public static boolean isHeld( int key )
    {
        if ((heldKeys & key) != 0) { return true; }
        return false;
    }

    public static boolean isAnyPressed()
    {
        if (pressedKeys != 0) { return true; }
        return false;
    }

    public static boolean isRepeated( int key )
    {
        if ((repeatedKeys & key) != 0) { return true; }
        return false;
    }

    public static boolean isPressed( int key )
    {
        if ((pressedKeys & key) != 0) { return true; }
        return false;
    }

    /**
     * After the sign fold, codes 1 to 5 share masks with keypad keys 2, 8, 4, 6 and 5, codes 6 and
     * 7 get their own bits, and unknown codes give 0.
     */
    public static int keyCodeToMask( int code )
    {
        // Negative device key codes are folded onto positive ones
        if ( code < 0 ) { code = -code; }

        switch ( code )
        {
        case -1: return 32768;

        case Canvas.KEY_NUM2:
        case 1: return 1;

        case Canvas.KEY_NUM4:
        case 3: return 4;

        case Canvas.KEY_NUM6:
        case 4: return 8;

        case Canvas.KEY_NUM8:
        case 2: return 2;

        case Canvas.KEY_NUM5:
        case 5: return 16384;

        case Canvas.KEY_NUM0: return 16;
        case Canvas.KEY_NUM1: return 32;
        case Canvas.KEY_NUM3: return 64;
        case Canvas.KEY_NUM7: return 256;
        case Canvas.KEY_NUM9: return 512;
        case Canvas.KEY_STAR: return 1024;
        case Canvas.KEY_POUND: return 2048;
        case 6: return 4096;
        case 7: return 8192;
        default: return 0;
        }
    }
}
