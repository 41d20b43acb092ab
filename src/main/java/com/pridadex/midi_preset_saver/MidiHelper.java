/*
 * Lists the system's MIDI devices, opens them by index and hands out integer handles that native
 * code uses to receive and send MIDI. The device lists are rebuilt at construction and on each add
 * or remove. Opening is asynchronous: the listener fills the open-port maps on the main looper,
 * and pending sets catch a close that arrives first. processMidiData splits incoming bytes into
 * messages, sending channel messages to native code and to the poll queue, and SysEx to native
 * code only.
 */
package com.pridadex.midi_preset_saver;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Helper class for Android MIDI input/output using the MIDI API.
 * Provides JNI-friendly methods for native code to interact with MIDI devices.
 */
public class MidiHelper {
    private static final String TAG = "MidiHelper";
    
    private static MidiHelper sInstance;
    
    private final Context mContext;
    private final MidiManager mMidiManager;
    private final Handler mHandler;
    
    /**
     * Holds devices with an output port, since reading MIDI means connecting to a device's output
     * port. mOutputDevices mirrors it with devices that have an input port, and a device with both
     * kinds is in both lists.
     */
    private List<MidiDeviceInfo> mInputDevices = new ArrayList<>();
    private List<MidiDeviceInfo> mOutputDevices = new ArrayList<>();
    
    /**
     * These four maps are keyed by handle. The open listeners fill them in pairs, and closeInput
     * and closeOutput empty them in pairs, so a handle present here is fully open.
     */
    private Map<Integer, MidiDevice> mOpenInputDevices = new HashMap<>();
    private Map<Integer, MidiOutputPort> mOpenInputPorts = new HashMap<>();
    private Map<Integer, MidiDevice> mOpenOutputDevices = new HashMap<>();
    private Map<Integer, MidiInputPort> mOpenOutputPorts = new HashMap<>();
    
    /** Handles whose open is still under way; a close before it completes takes them out. */
    private Set<Integer> mPendingInputHandles = new HashSet<>();
    private Set<Integer> mPendingOutputHandles = new HashSet<>();
    
    /**
     * These counters only increase, so a handle is never reused. Input and output handles are
     * counted separately and can share a number.
     */
    private int mNextInputHandle = 0;
    private int mNextOutputHandle = 0;
    
    /**
     * Each entry is {handle, status, data1, data2, timestampUs}. A concurrent queue lets receivers
     * add entries while pollMessages drains it, possibly from different threads.
     */
    private ConcurrentLinkedQueue<long[]> mMessageQueue = new ConcurrentLinkedQueue<>();
    
    private MidiHelper(Context context) {
        mContext = context.getApplicationContext();
        mMidiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
        
        refreshDevices();
        
        if (mMidiManager != null) {
            MidiManager.DeviceCallback callback = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo deviceInfo) {
                    Log.i(TAG, "MIDI device added: " + getDeviceName(deviceInfo));
                    refreshDevices();
                }
                
                @Override
                public void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
                    Log.i(TAG, "MIDI device removed: " + getDeviceName(deviceInfo));
                    refreshDevices();
                }
            };
            
            // From API 33 the callback covers byte-stream devices only, matching
            // getDevicesForTransport in getMidiDevices. Older releases use the Handler overload,
            // which also runs it on the main looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 (API 33) - use Executor-based API
                mMidiManager.registerDeviceCallback(
                    MidiManager.TRANSPORT_MIDI_BYTE_STREAM,
                    mContext.getMainExecutor(),
                    callback
                );
            } else {
                // Android < 13 - use deprecated Handler-based API
                registerDeviceCallbackLegacy(callback);
            }
        }
    }

    private void registerDeviceCallbackLegacy(MidiManager.DeviceCallback callback) {
        mMidiManager.registerDeviceCallback(callback, mHandler);
    }
    
    public static synchronized MidiHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MidiHelper(context);
        }
        return sInstance;
    }
    
    /**
     * Rebuilds both lists from scratch, so an index passed to openInput or openOutput refers to
     * the lists as they stood after the last add or remove. Handles already issued are unaffected.
     * With no MidiManager both lists stay empty, and every open returns -1.
     */
    private void refreshDevices() {
        mInputDevices.clear();
        mOutputDevices.clear();
        
        if (mMidiManager == null) {
            Log.w(TAG, "MidiManager not available");
            return;
        }
        
        // Get all devices
        Iterable<MidiDeviceInfo> devices = getMidiDevices();
        for (MidiDeviceInfo device : devices) {
            int inputCount = device.getInputPortCount();
            int outputCount = device.getOutputPortCount();
            
            if (outputCount > 0) {
                mInputDevices.add(device);
            }
            if (inputCount > 0) {
                mOutputDevices.add(device);
            }
        }
        
        Log.i(TAG, "Found " + mInputDevices.size() + " inputs, " + mOutputDevices.size() + " outputs");
    }

    private Iterable<MidiDeviceInfo> getMidiDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Set<MidiDeviceInfo> devices = mMidiManager.getDevicesForTransport(
                MidiManager.TRANSPORT_MIDI_BYTE_STREAM);
            // A null set becomes an empty list, so the loop in refreshDevices needs no null check.
            return devices != null ? devices : new ArrayList<>();
        } else {
            return getMidiDevicesLegacy();
        }
    }

    private Iterable<MidiDeviceInfo> getMidiDevicesLegacy() {
        MidiDeviceInfo[] devices = mMidiManager.getDevices();
        List<MidiDeviceInfo> result = new ArrayList<>();
        for (MidiDeviceInfo device : devices) {
            result.add(device);
        }
        return result;
    }
    
    private String getDeviceName(MidiDeviceInfo device) {
        if (device == null) {
            return "Unknown";
        }
        String name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
        // Falls back from the name to the manufacturer, then to a fixed label. Only a null
        // manufacturer triggers the label; an empty one is returned as it is.
        if (name == null || name.isEmpty()) {
            name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
            if (name == null) {
                name = "MIDI Device";
            }
        }
        return name;
    }
    
    // ========== Input Methods ==========
    
    public int getInputCount() {
        return mInputDevices.size();
    }
    
    public String getInputName(int index) {
        if (index < 0 || index >= mInputDevices.size()) {
            return null;
        }
        return getDeviceName(mInputDevices.get(index));
    }
    
    /**
     * Returns -1 for an index outside 0..getInputCount()-1. Otherwise it returns a new handle at
     * once, before the device has opened.
     */
    public int openInput(int index) {
        if (index < 0 || index >= mInputDevices.size()) {
            Log.e(TAG, "Invalid input index: " + index);
            return -1;
        }
        
        final MidiDeviceInfo deviceInfo = mInputDevices.get(index);
        // The handle is returned at once, before the device has opened; until it opens, the handle
        // has no map entries, and a closeInput before then closes the device once it opens.
        final int handle = mNextInputHandle++;
        synchronized (this) {
            // Marks the open as under way. closeInput removes this mark, and the listener below
            // reads it to detect a close that came first.
            mPendingInputHandles.add(handle);
        }
        
        mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    Log.e(TAG, "Failed to open MIDI device");
                    return;
                }
                
                // Only output port 0 is used. If it cannot be opened, the device is closed again
                // and the handle never gets map entries.
                MidiOutputPort port = device.openOutputPort(0);
                if (port == null) {
                    Log.e(TAG, "Failed to open output port");
                    try {
                        device.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                    return;
                }
                
                // Connect to receiver that forwards to native
                port.connect(new MidiReceiver() {
                    @Override
                    public void onSend(byte[] data, int offset, int count, long timestamp) {
                        // The captured handle tags every parsed message with the open device it
                        // came from.
                        processMidiData(handle, data, offset, count, timestamp);
                    }
                });
                
                boolean closed;
                synchronized (MidiHelper.this) {
                    mOpenInputDevices.put(handle, device);
                    mOpenInputPorts.put(handle, port);
                    // Entries are stored before the pending mark is checked. If closeInput already
                    // ran, remove returns false, and the closeInput call below then finds and
                    // closes what was just stored. For example: openInput returns 3, closeInput(3)
                    // runs, then the device opens; 3 is no longer pending, so closed is true.
                    closed = !mPendingInputHandles.remove(handle);
                }
                if (closed) {
                    closeInput(handle);
                    return;
                }
                
                Log.i(TAG, "Opened input device: " + getDeviceName(deviceInfo) + " as handle " + handle);
            }
        }, mHandler);
        
        return handle;
    }
    
    /**
     * timestampUs is the nanosecond timestamp divided by 1000, so 5,000,000 ns becomes 5000 µs. A
     * timestamp of zero or less is passed as 0.
     */
    private void processMidiData(int handle, byte[] data, int offset, int count, long timestamp) {
        // Convert timestamp to microseconds (Android uses nanoseconds)
        long timestampUs = timestamp > 0 ? timestamp / 1000 : 0;
        
        // Process each MIDI message
        int i = offset;
        // Reads one message per pass, and only from a status byte. A byte below 0x80 at a message
        // start is dropped on its own.
        while (i < offset + count) {
            int status = data[i] & 0xFF;
            
            // Skip to next valid status byte
            if (status < 0x80) {
                i++;
                continue;
            }
            
            // Skip System Real-Time messages (0xF8-0xFF)
            if (status >= 0xF8) {
                // Real-time bytes, such as clock, start and stop, are dropped here one by one and
                // never reported.
                i++;
                continue;
            }
            
            // Handle SysEx
            if (status == 0xF0) {
                // A SysEx message runs from 0xF0 through the next 0xF7. If the buffer ends first,
                // the bytes up to its end are sent as they are, with no 0xF7.
                int sysexStart = i;
                i++;
                // Skip to SysEx end (0xF7)
                while (i < offset + count && (data[i] & 0xFF) != 0xF7) {
                    i++;
                }
                if (i < offset + count) {
                    i++; // Include 0xF7
                }
                
                // Notify native with SysEx data
                int sysexLen = i - sysexStart;
                // Copying out passes only this message's bytes rather than the whole receive
                // buffer.
                byte[] sysexData = new byte[sysexLen];
                System.arraycopy(data, sysexStart, sysexData, 0, sysexLen);
                
                try {
                    // SysEx goes only to native code and never onto the queue that pollMessages
                    // reads. UnsatisfiedLinkError is swallowed, so data that arrives before the
                    // native method is registered is dropped instead of crashing the receiver.
                    nativeOnMidiSysEx(handle, sysexData);
                } catch (UnsatisfiedLinkError e) {
                    // Native method not ready
                }
                continue;
            }
            
            // Get message length for this status
            int msgLen = getMidiMessageLength(status);
            // A message cut off by the end of the buffer stops parsing. Neither it nor anything
            // after it in this buffer is reported.
            if (i + msgLen > offset + count) {
                break; // Incomplete message
            }
            
            int data1 = 0, data2 = 0;
            // Data bytes are masked to 7 bits. For example, 90 3C 64 has msgLen 3, data1 60 and
            // data2 100; C5 0A has msgLen 2, data1 10, and data2 stays 0.
            if (msgLen >= 2) {
                data1 = data[i + 1] & 0x7F;
            }
            if (msgLen >= 3) {
                data2 = data[i + 2] & 0x7F;
            }
            
            // Queue for polling and notify native
            mMessageQueue.add(new long[]{handle, status, data1, data2, timestampUs});
            
            try {
                nativeOnMidiMessage(handle, status, data1, data2, timestampUs);
            } catch (UnsatisfiedLinkError e) {
                // Native method not ready
            }
            
            i += msgLen;
        }
    }
    
    /**
     * The length counts the status byte. For channel messages only the high nibble matters, so the
     * channel in the low nibble has no effect.
     */
    private int getMidiMessageLength(int status) {
        int cmd = status & 0xF0;
        switch (cmd) {
            case 0x80: // Note Off
            case 0x90: // Note On
            case 0xA0: // Polyphonic Pressure
            case 0xB0: // Control Change
            case 0xE0: // Pitch Bend
                return 3;
            case 0xC0: // Program Change
            case 0xD0: // Channel Pressure
                return 2;
            default:
                if (status == 0xF0) {
                    // SysEx - handled separately
                    return -1;
                }
                // System common statuses other than 0xF0 count as one byte. Any data bytes after
                // them are then dropped by the status test in processMidiData.
                return 1;
        }
    }
    
    /**
     * Does nothing for a handle that was never issued or is already closed. For a pending handle
     * it only clears the mark, and the open listener closes the device when it arrives.
     */
    public void closeInput(int handle) {
        MidiOutputPort port;
        MidiDevice device;
        synchronized (this) {
            mPendingInputHandles.remove(handle);
            port = mOpenInputPorts.remove(handle);
            device = mOpenInputDevices.remove(handle);
        }
        
        // Closing runs outside the lock. The entries are already removed, so sendMessage can no
        // longer pick up this port.
        try {
            if (port != null) {
                port.close();
            }
            if (device != null) {
                device.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing input: " + e.getMessage());
        }
    }
    
    // ========== Output Methods ==========
    
    public int getOutputCount() {
        return mOutputDevices.size();
    }
    
    public String getOutputName(int index) {
        if (index < 0 || index >= mOutputDevices.size()) {
            return null;
        }
        return getDeviceName(mOutputDevices.get(index));
    }
    
    /**
     * Works like openInput, but opens the device's input port 0, the port the app writes to, and
     * stores it for sendMessage and sendRaw.
     */
    public int openOutput(int index) {
        if (index < 0 || index >= mOutputDevices.size()) {
            Log.e(TAG, "Invalid output index: " + index);
            return -1;
        }
        
        final MidiDeviceInfo deviceInfo = mOutputDevices.get(index);
        final int handle = mNextOutputHandle++;
        synchronized (this) {
            mPendingOutputHandles.add(handle);
        }
        
        mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    Log.e(TAG, "Failed to open MIDI device");
                    return;
                }
                
                MidiInputPort port = device.openInputPort(0);
                if (port == null) {
                    Log.e(TAG, "Failed to open input port");
                    try {
                        device.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                    return;
                }
                
                boolean closed;
                synchronized (MidiHelper.this) {
                    mOpenOutputDevices.put(handle, device);
                    mOpenOutputPorts.put(handle, port);
                    // Same close-before-open check as in openInput, using the output pending set.
                    closed = !mPendingOutputHandles.remove(handle);
                }
                if (closed) {
                    closeOutput(handle);
                    return;
                }
                
                Log.i(TAG, "Opened output device: " + getDeviceName(deviceInfo) + " as handle " + handle);
            }
        }, mHandler);
        
        return handle;
    }
    
    public void closeOutput(int handle) {
        MidiInputPort port;
        MidiDevice device;
        synchronized (this) {
            mPendingOutputHandles.remove(handle);
            port = mOpenOutputPorts.remove(handle);
            device = mOpenOutputDevices.remove(handle);
        }
        
        try {
            if (port != null) {
                port.close();
            }
            if (device != null) {
                device.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing output: " + e.getMessage());
        }
    }
    
    /**
     * Returns false when the handle has no open port, including while its open is still pending,
     * and when the send throws.
     */
    public boolean sendMessage(int handle, byte status, byte data1, byte data2) {
        MidiInputPort port;
        synchronized (this) {
            port = mOpenOutputPorts.get(handle);
        }
        
        if (port == null) {
            return false;
        }
        
        // status is a signed byte, but the mask still gives its high nibble: (byte)0xC5 is -59,
        // and -59 & 0xF0 is 0xC0.
        int cmd = status & 0xF0;
        byte[] msg;
        
        switch (cmd) {
            case 0xC0: // Program Change
            case 0xD0: // Channel Pressure
                // Program Change and Channel Pressure carry one data byte, so data2 is left out.
                // Every other status is sent as three bytes.
                msg = new byte[]{status, data1};
                break;
            default:
                msg = new byte[]{status, data1, data2};
                break;
        }
        
        try {
            port.send(msg, 0, msg.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error sending MIDI: " + e.getMessage());
            return false;
        }
    }
    
    public boolean sendRaw(int handle, byte[] data) {
        MidiInputPort port;
        synchronized (this) {
            port = mOpenOutputPorts.get(handle);
        }
        
        if (port == null || data == null) {
            return false;
        }
        
        try {
            // Sends the array as given, with no parsing, so SysEx or several messages can go out
            // in one call.
            port.send(data, 0, data.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error sending raw MIDI: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Poll for queued MIDI messages.
     * Returns flat array of [handle, status, data1, data2, timestamp, ...]
     */
    public long[] pollMessages() {
        // Drains whatever is queued now. A message arriving during the drain may land in this
        // result or in the next one.
        List<long[]> messages = new ArrayList<>();
        long[] msg;
        while ((msg = mMessageQueue.poll()) != null) {
            messages.add(msg);
        }
        
        // An empty queue gives a zero-length array, never null.
        if (messages.isEmpty()) {
            return new long[0];
        }
        
        // Five longs per message, in arrival order. Two messages give length 10, with the second
        // starting at index 5.
        long[] result = new long[messages.size() * 5];
        for (int i = 0; i < messages.size(); i++) {
            long[] m = messages.get(i);
            result[i * 5 + 0] = m[0]; // handle
            result[i * 5 + 1] = m[1]; // status
            result[i * 5 + 2] = m[2]; // data1
            result[i * 5 + 3] = m[3]; // data2
            result[i * 5 + 4] = m[4]; // timestamp
        }
        return result;
    }
    
    // ========== Native Callback Declarations ==========
    
    private static native void nativeOnMidiMessage(int handle, int status, int data1, int data2, long timestampUs);
    
    /**
     * Receives the whole SysEx message from 0xF0 onward, with 0xF7 at the end when the buffer held
     * it.
     */
    private static native void nativeOnMidiSysEx(int handle, byte[] data);
}
