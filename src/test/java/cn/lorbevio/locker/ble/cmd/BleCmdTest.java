/*
 * Checks how BleCmd builds command frames and parses the replies of a simulated type-22 lock. Each
 * reply becomes its own ack subclass, and partial or corrupted frames give null. Two joined frames
 * are split at the first ack's size. The lock opens only for an unlock signed with its key. The
 * helper ask wraps a body with buildCommand and hands it to the lock, so each check goes through
 * real frame bytes.
 */
package cn.lorbevio.locker.ble.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.HistoryAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUnlockAck;
import cn.lorbevio.stub.device.LockFrame;
import cn.lorbevio.stub.device.SimulatedLock;

/** The frame rules the G1 and G2 links rest on, against the simulated lock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleCmdTest {

    private SimulatedLock lock;

    @Before
    public void setUp() {
        lock = new SimulatedLock("10.1.2.3", "AA:BB:CC:DD:EE:01", 22);
        // BleCmd keeps the lock number and secret in static state, so each test sets them again;
        // the unsigned unlock below relies on the secret being null.
        BleCmd.setLockerNo("10.1.2.3");
        BleCmd.setSecret(null);
    }

    private byte[] ask(byte[] body) {
        return lock.receive(BleCmd.buildCommand((short) 22, body));
    }

    @Test
    public void replyParsesIntoItsAckClass() {
        BleCmdAck ack = BleCmd.parseAck((short) 22, ask(BleCmd.getPower()));
        assertTrue(ack instanceof BleGetLockPowerAck);
        assertEquals(87, ((BleGetLockPowerAck) ack).getPower());

        ack = BleCmd.parseAck((short) 22, ask(BleCmd.fetchKey()));
        assertArrayEquals(lock.key, ((BleFetchKeyAck) ack).getPassword());
    }

    @Test
    public void splitFramesJoinAndConcatenatedFramesSeparate() {
        byte[] reply = ask(BleCmd.getPower());
        // A reply one byte short is not yet a whole frame, so parseAck gives null rather than a
        // partial ack.
        assertNull(BleCmd.parseAck((short) 22, Arrays.copyOf(reply, reply.length - 1)));

        // A command written in 20-byte packets is answered once the last packet arrives.
        byte[] command = BleCmd.buildCommand((short) 22, BleCmd.getHistory());
        assertEquals(0, lock.receive(Arrays.copyOf(command, 20)).length);
        byte[] history = lock.receive(Arrays.copyOfRange(command, 20, command.length));

        byte[] both = LockFrame.concat(reply, history);
        BleCmdAck first = BleCmd.parseAck((short) 22, both);
        // getCmdSize of the first ack equals the reply's length, which makes it the offset where
        // the history frame starts in the joined bytes.
        assertEquals(reply.length, first.getCmdSize());
        BleCmdAck second = BleCmd.parseAck((short) 22, Arrays.copyOfRange(both, first.getCmdSize(), both.length));
        assertTrue(second instanceof HistoryAck);
    }

    @Test
    public void corruptFrameIsNoAck() {
        byte[] reply = ask(BleCmd.getPower());
        // Flipping the lowest bit of byte 6 keeps the length but spoils the frame, and parseAck
        // returns null for it.
        reply[6] ^= 0x01;
        assertNull(BleCmd.parseAck((short) 22, reply));
    }

    @Test
    public void lockOpensOnlyForASignedUnlock() {
        // BleCmd's own unlock still gets a BleUnlockAck, but with status 1.
        BleCmdAck unsigned = BleCmd.parseAck((short) 22, ask(BleCmd.unlock()));
        assertTrue(unsigned instanceof BleUnlockAck);
        assertEquals(1, unsigned.getStatus());

        // The same command signed with the lock's key through LockFrame gets status 0, and the
        // lock counts one unlock.
        byte[] signed = LockFrame.command("10.1.2.3", lock.key, LockFrame.UNLOCK, new byte[0]);
        assertEquals(0, BleCmd.parseAck((short) 22, ask(signed)).getStatus());
        assertEquals(1, lock.unlockCount);
    }
}
