/*
 * Tests AHCIDisk against StubDrive, an in-memory drive of 8192 sectors (LBAs 0-8191) carrying
 * SMART attributes 5 and 9. The tests cover sector transfers, read verify, max address, DCO,
 * SMART, power lines and injected bad sectors. Each test builds its own drive and disk, but the
 * CopyBufferManager pool and system properties are process-wide. The pool test frees every buffer
 * it takes, and the bad-sector test clears its property. Drive, Identify, Pattern and
 * AssertDcoJobs are public so the bridge tests reuse them. Reads that succeed return 80, the
 * stub's 0x50 status.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import Stubs.StubDrive;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class AHCIDiskTest {
    /**
     * Attribute 5's raw value has six different bytes, so any byte-order mix-up shows, and
     * attribute 9 has threshold 0.
     */
    public static StubDrive Drive(boolean lba48, boolean smart) {
        return new StubDrive("TEST MODEL", "SN42", 8192, lba48, smart,
                new long[] {5, 100, 99, 0x010203040506L, 36}, new long[] {9, 98, 97, 1234, 0});
    }

    public static byte[] Identify(ATAChannel channel) {
        ATARegisters registers = new ATARegisters();
        // 0xEC is IDENTIFY DEVICE; the channel runs it before any disk exists, and its 512-byte
        // answer is passed to the disk constructors.
        registers.Set(IDERegister.ir7, 0xec);
        return channel.ProcessATACommand(registers, new byte[512], DataDirection.ddIn, 1000, 512).Data();
    }

    public static ByteBuffer Pattern(int sectors) {
        ByteBuffer data = ByteBuffer.allocate(sectors * 512);
        // i * 7 alone repeats every 256 bytes and would make all sectors identical; adding i / 512
        // sets them apart, e.g. byte 0 is 0x00 but byte 512 is (byte) 3585 = 0x01, so data landing
        // one sector off fails the compare.
        for (int i = 0; i < data.capacity(); i++)
            data.put(i, (byte) (i * 7 + i / 512));
        return data;
    }

    private static AHCIDisk Disk(StubDrive drive, boolean target) {
        AHCIChannel channel = new AHCIChannel(drive, 2, target, 3);
        return new AHCIDisk(channel, Identify(channel));
    }

    @Test
    void WrittenSectorsReadBackInPortionsOnLBA28() {
        AHCIDisk disk = Disk(Drive(false, true), true);
        ByteBuffer read = ByteBuffer.allocate(600 * 512);
        // 600 sectors exceed the 256 a 28-bit command can carry (the stub reads a count of 0 as
        // 256), so the disk must issue at least three commands; the write returns 0 here, the read
        // 80.
        assertEquals(0, disk.DoWriteSectors(Pattern(600), 0, false, 10, 600));
        assertEquals(80, disk.DoReadSectors(read, 0, false, true, 10, 600, 20000));
        // ByteBuffer.equals compares only the remaining bytes, so rewinding makes the check cover
        // all 600 sectors whatever position the read left.
        assertEquals(Pattern(600), read.rewind());
    }

    @Test
    void WrittenSectorsReadBackInOneFisOnLBA48() {
        AHCIDisk disk = Disk(Drive(true, true), true);
        CopyBuffer buffer = new CopyBuffer(2097152);
        // 2097152 bytes are exactly 4096 sectors, which from LBA 4000 end at 8095, inside the
        // drive, and fit in one 48-bit command; the relative put moves the position to the end,
        // hence the rewind at the compare.
        buffer.Buffer().put(Pattern(4096));
        assertTrue(disk.DoWriteWithResult(buffer, 4096 * 512, 4000, 4096, 20000).IsOK());
        CopyBuffer read = new CopyBuffer(2097152);
        assertTrue(disk.DoReadWithResult(read, IOMode.PIO, 4096 * 512, 4000, 4096, 20000).IsOK());
        assertEquals(buffer.Buffer().rewind(), read.Buffer());
    }

    @Test
    void SectorCommandsFromTheFactoryRunOnTheDisk() {
        AHCIDisk disk = Disk(Drive(false, true), true);
        // Both commands are built before either runs, so the read sees the written data because it
        // reads the drive at Execute time; 300 sectors again exceed one 28-bit command.
        var write = disk.CreateWriteSectorsCommand(Pattern(300).array(), 5, 300, 20000);
        var read = disk.CreateReadSectorsCommand(5, 300, IOMode.DMA, 20000, false, 1);
        assertTrue(disk.DoesCommandCorrespondToFactory(write) && disk.DoesCommandCorrespondToFactory(read));
        assertTrue(write.Execute().IsOK());
        assertArrayEquals(Pattern(300).array(), read.Execute().Data());
    }

    @Test
    void ReadVerifyFailsPastTheLastSector() {
        AHCIDisk disk = Disk(Drive(false, true), true);
        // 8000 + 192 = 8192 ends exactly at the last sector 8191 and passes; 193 sectors would
        // reach LBA 8192, past the drive, and the stub answers with IDNF.
        assertTrue(disk.ReadVerifyLBA28(8000, (short) 192, 1000).IsOK());
        assertTrue(disk.ReadVerifyLBA48(8000, (short) 193, 1000).IsError());
    }

    @Test
    void SetMaxAddressMakesTheDiskSmaller() {
        AHCIDisk disk = Disk(Drive(false, true), true);
        assertEquals(8191, disk.ReadNativeMaxAddress().LBA());
        assertEquals(8191, disk.ReadNativeMaxAddressExt().LBA());
        // The stub takes 999 as the new last LBA, so LBA 999 still reads with 80 and LBA 1000
        // gives -1, while the native max address stays 8191.
        assertTrue(disk.SetMaxAddress(999).IsOK());
        assertEquals(80, disk.DoReadSectors(ByteBuffer.allocate(512), 0, false, true, 999, 1, 1000));
        assertEquals(-1, disk.DoReadSectors(ByteBuffer.allocate(512), 0, false, true, 1000, 1, 1000));
        assertEquals(8191, disk.ReadNativeMaxAddress().LBA());
    }

    /**
     * Runs read, set and restore of the DCO on a disk whose drive has 8192 sectors.
     */
    public static void AssertDcoJobs(ATADisk disk) {
        // Bytes 6-13, words 3-6, hold the native max LBA in little-endian order.
        byte[] factory = disk.ReadDeviceConfigurationOverlay().Bytes();
        assertEquals(8191, ByteBuffer.wrap(factory, 6, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong());
        byte[] changed = factory.clone();
        // Setting byte 6 from 0xFF to 0x37 lowers that max from 0x1FFF (8191) to 0x1F37 (7991).
        changed[6] = 0x37;
        assertTrue(disk.SetDeviceConfigurationOverlay(new DeviceConfigurationIdentifySector(changed)).OK());
        byte[] set = disk.ReadDeviceConfigurationOverlay().Bytes();
        int sum = 0;
        for (byte b : set)
            sum += b;
        // The factory sector has no signature or checksum and the stub stores what it is sent, so
        // 0xA5 in byte 510 and a byte sum of 0 mod 256 show the disk filled in word 255 before
        // writing; masking the signed sum still gives it mod 256.
        assertEquals((byte) 0xa5, set[510]);
        assertEquals(0, sum & 0xff);
        assertEquals(0x37, set[6]);
        assertTrue(disk.RestoreDeviceConfigurationOverlay().OK());
        // Restore must bring back the factory sector byte for byte, undoing the change to byte 6.
        assertArrayEquals(factory, disk.ReadDeviceConfigurationOverlay().Bytes());
    }

    @Test
    void DeviceConfigurationOverlayJobsLeaveThePoolSound() throws CopyBufferAllocationException {
        // One-element arrays let the anonymous drive class change these values, since inner
        // classes can only capture effectively final locals.
        CopyBuffer[] other = new CopyBuffer[1];
        boolean[] armed = new boolean[1];
        StubDrive drive = new StubDrive("TEST MODEL", "SN42", 8192, false, true) {
            @Override
            public void Transfer(byte[] data, int size, boolean in) {
                super.Transfer(data, size, in);
                // Another job takes a pooled buffer while the DCO read runs.
                if (armed[0] && other[0] == null) {
                    try {
                        other[0] = CopyBufferManager.Instance().Allocate(this);
                    } catch (CopyBufferAllocationException e) {
                        throw new IllegalStateException(e);
                    }
                    other[0].Buffer().put(0, (byte) 0x5a);
                }
            }
        };
        AHCIDisk disk = Disk(drive, true);
        // Arming only after Disk() keeps the IDENTIFY transfer from taking the buffer, so the
        // first transfer of the DCO read does.
        armed[0] = true;
        AssertDcoJobs(disk);
        // The other job's byte survives only if the DCO jobs never wrote into the buffer it holds.
        assertEquals(0x5a, other[0].Buffer().get(0));
        CopyBufferManager.Instance().Free(other[0]);
        Set<CopyBuffer> buffers = new HashSet<>();
        // With that buffer back, POOL_SIZE allocations must count as POOL_SIZE distinct buffers
        // and one more must throw, so the DCO jobs neither kept nor handed out twice a pooled
        // buffer.
        for (int i = 0; i < CopyBufferManager.POOL_SIZE; i++)
            buffers.add(CopyBufferManager.Instance().Allocate(this));
        assertEquals(CopyBufferManager.POOL_SIZE, buffers.size());
        assertThrows(CopyBufferAllocationException.class, () -> CopyBufferManager.Instance().Allocate(this));
        // Freeing them all leaves the shared pool full for later tests.
        buffers.forEach(CopyBufferManager.Instance()::Free);
    }

    @Test
    void SmartAttributesOfADriveWithSmartOff() {
        AHCIDisk disk = Disk(Drive(false, false), true);
        // The drive starts with SMART off, yet the attribute getters succeed.
        assertEquals(100L, disk.SmartAttributeValue(5).Value());
        assertEquals(99L, disk.SmartAttributeWorst(5).Value());
        assertEquals(0x010203040506L, disk.SmartAttributeRaw(5).Value());
        assertEquals(36L, disk.SmartAttributeThreshold(5).Value());
        // Attribute 7 is not on the drive.
        assertFalse(disk.SmartAttributeValue(7).OK());
        assertTrue(((String) disk.SmartTable().Value()).startsWith("TEST MODEL SN42\n"));
        // Row 1 is attribute 9, whose threshold 0 fills the fifth column.
        assertArrayEquals(new long[] {9, 98, 97, 1234, 0}, disk.GetSmartTableHolder().Rows().get(1));
        // The stub rejects a plain SMART read while SMART is off, so this failure shows the
        // getters left SMART off; reads succeed only after SwitchSmart.
        assertFalse(disk.ReadSmartFeatureReadData().OK());
        assertTrue(disk.SwitchSmart(true).OK());
        assertTrue(disk.ReadSmartFeatureThreshold().OK());
    }

    @Test
    void PowerLinesIdentityAndPort(@TempDir Path gpio) throws Exception {
        // GPIOMediator looks the folder up on each call, so pointing the property at the temp
        // folder redirects both disks.
        System.setProperty(GPIOMediator.PROPERTY, gpio.toString());
        for (int line : new int[] {0, 3}) {
            Files.createDirectory(gpio.resolve("gpio" + line));
            Files.writeString(gpio.resolve("gpio" + line).resolve("value"), line == 0 ? "1" : "0");
        }
        AHCIDisk disk = Disk(Drive(false, true), true);
        AHCIDisk source = Disk(Drive(false, true), false);
        assertFalse(disk.GetPowerOnChannel());
        assertTrue(source.GetPowerOnChannel());
        disk.SetPower(true);
        assertTrue(disk.GetPowerOnChannel());
        assertTrue(disk.IsIdentified());
        assertEquals("AHCI 2", disk.GetInformationId());
        // Target and source share channel index 2, yet must report different native ports.
        assertNotEquals(disk.NativePortNumber(), source.NativePortNumber());
    }

    @Test
    void DestroyedSectorsFailOrTimeOut() {
        AHCIDisk disk = Disk(Drive(false, true), true);
        // The property is set after the disk exists, so it takes effect when commands run; finally
        // clears it so no other test sees bad sectors.
        System.setProperty(DarthVader.PROPERTY, "100-199,300-300t");
        try {
            // Reading 0-599 crosses the failing range 100-199 and gives -1; sector 300, marked t,
            // gives 65536; 200 reads with 80, so the range's end 199 is inclusive.
            assertEquals(-1, disk.DoReadSectors(ByteBuffer.allocate(512 * 600), 0, false, true, 0, 600, 20000));
            assertEquals(65536, disk.DoReadSectors(ByteBuffer.allocate(512), 0, false, true, 300, 1, 20000));
            assertEquals(80, disk.DoReadSectors(ByteBuffer.allocate(512), 0, false, true, 200, 1, 20000));
        } finally {
            System.clearProperty(DarthVader.PROPERTY);
        }
    }
}
