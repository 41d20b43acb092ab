/*
 * Tests MidiHelper against LoopbackMidiService, whose one device echoes its input port out of its
 * output port, so a message sent on an output handle arrives on an input handle. The service must
 * be registered as the MIDI binder before MidiHelper's singleton is built. Opens and device
 * changes complete when the tests idle the main looper. Received MIDI arrives on another thread,
 * so the tests wait, with a bound, for native log lines.
 */
package com.pridadex.midi_preset_saver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.midi.IMidiManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MidiHelperTest {

    /**
     * Sent as one raw block, of which native code logs only the length, 6 bytes.
     */
    private static final byte[] SYSEX = {(byte) 0xF0, 0x7E, 0x7F, 0x06, 0x01, (byte) 0xF7};

    /**
     * JUnit makes a new test instance for each test, so each test gets its own attached service.
     */
    private final LoopbackMidiService mService = new LoopbackMidiService();
    private BudoActivity mActivity;
    private MidiHelper mMidi;
    private int mIn;
    private int mOut;

    @Before
    public void launch() {
        mActivity = Host.launch().get();
        // MidiHelper is a process singleton that outlives a test in this host.
        ReflectionHelpers.setStaticField(MidiHelper.class, "sInstance", null);
    }

    @Test
    public void listsTheLoopbackAsOneInputAndOneOutputAndFollowsItsRemoval() throws Exception {
        MidiHelper midi = midi();
        assertEquals(1, midi.getInputCount());
        assertEquals(1, midi.getOutputCount());
        assertEquals(LoopbackMidiService.NAME, midi.getInputName(0));
        assertEquals(LoopbackMidiService.NAME, midi.getOutputName(0));
        assertNull(midi.getInputName(1));
        assertNull(midi.getOutputName(-1));

        mService.setAttached(false);
        // Removal reaches MidiHelper through the service's listeners, and the test idles the main
        // looper before reading the counts.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, midi.getInputCount());
        assertEquals(0, midi.getOutputCount());

        mService.setAttached(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, midi.getInputCount());
        assertEquals(1, midi.getOutputCount());
    }

    @Test
    public void withoutMidiServiceListsAndOpensNothing() {
        ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false);
        // Built without midi(), so no MIDI binder exists, the helper lists nothing and both opens
        // return -1.
        MidiHelper midi = MidiHelper.getInstance(mActivity);
        assertEquals(0, midi.getInputCount());
        assertEquals(0, midi.getOutputCount());
        assertEquals(-1, midi.openInput(0));
        assertEquals(-1, midi.openOutput(0));
    }

    @Test
    public void messagesSentToTheLoopbackComeBackQueuedAndSysExGoesToNative() {
        openLoopback();

        assertTrue(mMidi.sendMessage(mOut, (byte) 0x90, (byte) 60, (byte) 100));
        assertTrue(mMidi.sendMessage(mOut, (byte) 0xC3, (byte) 5, (byte) 99));
        assertTrue(mMidi.sendRaw(mOut, SYSEX));

        // Each line carries the input handle, the status in hex and the data in decimal; the 99
        // after 0xC3 comes back as 0, since MIDI 1.0 gives that status one data byte.
        assertEquals(List.of("midi " + mIn + " 90 60 100", "midi " + mIn + " C3 5 0",
                "sysex " + mIn + " 6 bytes"), awaitNativeLog(3));
        // Five longs per message: input handle, status, two data bytes and a trailing 0. The SysEx
        // is not queued.
        assertArrayEquals(new long[] {mIn, 0x90, 60, 100, 0, mIn, 0xC3, 5, 0, 0}, mMidi.pollMessages());
        assertArrayEquals(new long[0], mMidi.pollMessages());
    }

    @Test
    public void parsingSkipsRealTimeAndStrayBytesMasksDataAndDropsAnIncompleteTail() {
        openLoopback();

        // Trace: 0xF8 and 0xFE are skipped, the stray 0x05 and 0x40 are dropped, 0x90 takes 0xBC &
        // 0x7F = 60 and 0xE4 & 0x7F = 100, and 0xB0 0x07 lacks its second data byte, so one
        // message survives.
        assertTrue(mMidi.sendRaw(mOut, new byte[] {(byte) 0xF8, 0x05, (byte) 0x90, (byte) 0xBC,
                (byte) 0xE4, (byte) 0xFE, 0x40, (byte) 0xB0, 0x07}));
        assertTrue(mMidi.sendMessage(mOut, (byte) 0x80, (byte) 60, (byte) 0));

        awaitNativeLog(2);
        assertArrayEquals(new long[] {mIn, 0x90, 60, 100, 0, mIn, 0x80, 60, 0, 0}, mMidi.pollMessages());
    }

    @Test
    public void sendsFailForUnknownHandleNullDataAndClosedOutputAndClosingTwiceDoesNothing() {
        openLoopback();

        assertFalse(mMidi.sendMessage(mOut + 1, (byte) 0x90, (byte) 60, (byte) 100));
        assertFalse(mMidi.sendRaw(mOut, null));
        mMidi.closeOutput(mOut);
        // Closing the same handle again does nothing, for outputs and inputs alike.
        mMidi.closeOutput(mOut);
        mMidi.closeInput(mIn);
        mMidi.closeInput(mIn);
        assertFalse(mMidi.sendMessage(mOut, (byte) 0x90, (byte) 60, (byte) 100));
        assertFalse(mMidi.sendRaw(mOut, SYSEX));
    }

    @Test
    public void handlesClosedBeforeTheirOpenCompletesAreReleasedWhenItDoes() {
        MidiHelper midi = midi();
        // Closed before the main looper completes its open; openLoopback's idle completes it
        // later, when the helper must release it.
        midi.closeInput(midi.openInput(0));
        int closedOut = midi.openOutput(0);
        midi.closeOutput(closedOut);
        openLoopback();

        assertFalse(mMidi.sendMessage(closedOut, (byte) 0x90, (byte) 60, (byte) 100));
        assertTrue(mMidi.sendMessage(mOut, (byte) 0x90, (byte) 60, (byte) 100));
        // Only the newer input delivers the echoed message.
        assertEquals(List.of("midi " + mIn + " 90 60 100"), awaitNativeLog(1));
    }

    /** The stand-in service is the host's part, in place before MidiHelper is first made. */
    private MidiHelper midi() {
        // Registered before getInstance, so the helper finds the service when it is first built.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, mService);
        return MidiHelper.getInstance(mActivity);
    }

    /** Opens the loopback as an input and as an output; the opens complete on the main looper. */
    private void openLoopback() {
        mMidi = midi();
        mIn = mMidi.openInput(0);
        mOut = mMidi.openOutput(0);
        shadowOf(getMainLooper()).idle();
        ShadowLog.clear();
    }

    /** MIDI arrives on the port's own thread: waits, bounded, until native code has this many lines. */
    private static List<String> awaitNativeLog(int lines) {
        // At most 500 sleeps of 10 ms, about five seconds, returning early once enough lines
        // exist; the caller's assertion reports any shortfall.
        for (int i = 0; i < 500 && Host.nativeLog().size() < lines; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting within the same bound.
                Thread.currentThread().interrupt();
            }
        }
        return Host.nativeLog();
    }
}
