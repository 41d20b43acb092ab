/*
 * Stand-in for Android's MIDI system service (IMidiManager), which Robolectric does not publish, and
 * for a MIDI device, which is not rebuilt: one virtual loopback device with one input and one
 * output port. What is sent to its input port comes back out of its output port. Android's own
 * MidiManager, MidiDevice, MidiInputPort and MidiOutputPort run on it unchanged. Its ports are
 * datagram channels on 127.0.0.1, which keep MIDI's packet boundaries (Os.socketpair does nothing
 * under Robolectric). Only the members that MidiManager's path calls do anything.
 */
package com.pridadex.midi_preset_saver;

import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

public class LoopbackMidiService extends IMidiManager.Stub {
    public static final String NAME = "Loopback";

    private final MidiDeviceInfo mDevice;
    private final Server mServer = new Server();
    private final List<IMidiDeviceListener> mListeners = new ArrayList<>();
    private boolean mAttached = true;

    public LoopbackMidiService() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, NAME);
        mDevice = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1, new String[] {"in"},
                new String[] {"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Removes the device or adds it back, as unplugging and plugging it in would. */
    public synchronized void setAttached(boolean attached) throws RemoteException {
        mAttached = attached;
        for (IMidiDeviceListener listener : mListeners) {
            if (attached) {
                listener.onDeviceAdded(mDevice);
            } else {
                listener.onDeviceRemoved(mDevice);
            }
        }
    }

    @Override
    public synchronized MidiDeviceInfo[] getDevices() {
        return mAttached ? new MidiDeviceInfo[] {mDevice} : new MidiDeviceInfo[0];
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        // The loopback speaks MIDI 1.0 byte streams only.
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override
    public synchronized void registerListener(IBinder client, IMidiDeviceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(IBinder client, IMidiDeviceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder client, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        boolean found;
        synchronized (this) {
            found = mAttached && device.getId() == mDevice.getId();
        }
        callback.onDeviceOpened(found ? mServer : null, new Binder());
    }

    @Override
    public void closeDevice(IBinder client, IBinder device) {
        // Nothing is held per device; its ports are closed one by one.
    }

    @Override
    public void openBluetoothDevice(IBinder client, android.bluetooth.BluetoothDevice device,
            IMidiDeviceOpenCallback callback) {
        // Android's MIDI service opens Bluetooth devices and registers device servers and status.
        // In this stub every such member throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int numInputPorts,
            int numOutputPorts, String[] inputPortNames, String[] outputPortNames, Bundle properties,
            int type, int defaultProtocol) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterDeviceServer(IMidiDeviceServer server) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo device) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {
        throw new UnsupportedOperationException();
    }

    /** The loopback device's server: its input ports send to the channel behind its output port. */
    private static class Server extends IMidiDeviceServer.Stub {
        /** Every channel handed out stays referenced here, so none is collected under its user. */
        private final List<DatagramChannel> mChannels = new ArrayList<>();
        private DatagramChannel mOutput;
        private IBinder mOutputToken;

        @Override
        public synchronized FileDescriptor openInputPort(IBinder token, int portNumber)
                throws RemoteException {
            try {
                DatagramChannel input = DatagramChannel.open();
                input.connect(output().getLocalAddress());
                return descriptor(input);
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public synchronized FileDescriptor openOutputPort(IBinder token, int portNumber)
                throws RemoteException {
            if (mOutputToken != null) {
                return null; // One reader at a time.
            }
            try {
                mOutputToken = token;
                return descriptor(output());
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public synchronized void closePort(IBinder token) throws RemoteException {
            if (token != mOutputToken) {
                return;
            }
            // The port's reader ends on an empty packet, as it does when the other end closes.
            try (DatagramChannel waker = DatagramChannel.open()) {
                waker.send(ByteBuffer.allocate(0), mOutput.getLocalAddress());
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
            mOutput = null;
            mOutputToken = null;
        }

        @Override
        public void closeDevice() {
            // Android's device server closes the device and connects ports here; in this stub
            // these throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
            throw new UnsupportedOperationException();
        }

        private DatagramChannel output() throws IOException {
            if (mOutput == null) {
                mOutput = DatagramChannel.open()
                        .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            }
            return mOutput;
        }

        private FileDescriptor descriptor(DatagramChannel channel) throws IOException {
            mChannels.add(channel);
            try {
                java.lang.reflect.Method getFD = channel.getClass().getDeclaredMethod("getFD");
                getFD.setAccessible(true);
                return (FileDescriptor) getFD.invoke(channel);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }
}
