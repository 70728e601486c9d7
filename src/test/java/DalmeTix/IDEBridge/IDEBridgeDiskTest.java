/*
 * Runs the AHCI scenarios through IDEBridgeDisk on a bridge channel, reusing AHCIDiskTest's drive,
 * identify, pattern and DCO helpers. It adds checks of failure codes: status and error packed into
 * one int, the code after Stop, and a bulk-only transport that reports aborted. Each test builds
 * its own drive, and the bad-sector test clears its system property afterwards.
 */
package DalmeTix.IDEBridge;

import DalmeTix.AHCI.AHCIDiskTest;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import Stubs.StubDrive;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class IDEBridgeDiskTest {
    /**
     * The dlMaster location is what GetInformationId later reports as "IDE dlMaster".
     */
    private static IDEBridgeDisk Disk(StubDrive drive) {
        IDEBridgeChannel channel = new IDEBridgeChannel(drive, 0, false);
        return new IDEBridgeDisk(channel, ATADeviceLocation.dlMaster, 0, AHCIDiskTest.Identify(channel));
    }

    @Test
    void WrittenSectorsReadBackThroughTheBridge() {
        IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(false, true));
        ByteBuffer dma = ByteBuffer.allocate(300 * 512);
        ByteBuffer pio = ByteBuffer.allocate(300 * 512);
        // Unlike AHCIDisk, a successful write here returns 80 like the reads; 7000 + 300 = 7300
        // stays inside the 8192 sectors.
        assertEquals(80, disk.DoWriteSectors(AHCIDiskTest.Pattern(300), 0, false, 7000, 300));
        assertEquals(80, disk.DoReadSectors(dma, 0, false, true, 7000, 300, 20000));
        assertEquals(80, disk.DoReadSectors(pio, 0, false, false, 7000, 300, 20000));
        // The DMA buffer is compared as is and the PIO one after a rewind, so the test relies on
        // the DMA read leaving the position at 0, as ByteBuffer.equals compares only the remaining
        // bytes.
        assertEquals(AHCIDiskTest.Pattern(300), dma);
        assertEquals(AHCIDiskTest.Pattern(300), pio.rewind());
    }

    @Test
    void SectorCommandsFromTheFactoryRunOnTheDisk() {
        IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(true, true));
        var write = disk.CreateWriteSectorsCommand(AHCIDiskTest.Pattern(20).array(), 40, 20, 20000);
        var read = disk.CreateReadSectorsCommand(40, 20, IOMode.PIO, 20000, false, 1);
        assertTrue(write.Execute().IsOK());
        assertArrayEquals(AHCIDiskTest.Pattern(20).array(), read.Execute().Data());
    }

    @Test
    void FailedAndAbortedTransfersGiveTheirCodes() {
        IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(false, true));
        // LBA 8191 plus 2 sectors runs past the end, so the stub sets status 0x51 with IDNF 0x10;
        // the DMA read returns both as 0x1051, status low and error above, while the PIO read
        // returns the status 81 alone.
        assertEquals(0x51 | 0x10 << 8, disk.DoReadSectors(ByteBuffer.allocate(1024), 0, false, true, 8191, 2, 20000));
        assertEquals(81, disk.DoReadSectors(ByteBuffer.allocate(1024), 0, false, false, 8191, 2, 20000));
        disk.Stop();
        // After Stop a read gives 1105, the same code a write gives below through a channel whose
        // every bulk-only command reports bcAborted.
        assertEquals(1105, disk.DoReadSectors(ByteBuffer.allocate(512), 0, false, true, 0, 1, 20000));
        IDEBridgeChannel aborting = new IDEBridgeChannel(AHCIDiskTest.Drive(false, true), 0, false) {
            @Override
            public BotCommandResultWithData RunBotCommand(boolean checkStatus, byte[] cdb, byte flags, byte lun,
                    int length, int bulkTimeout, int timeout, ByteBuffer data, ATADeviceLocation location) {
                return new BotCommandResultWithData(BotCommandResult.bcAborted);
            }
        };
        disk = new IDEBridgeDisk(aborting, ATADeviceLocation.dlMaster, 0, AHCIDiskTest.Identify(aborting));
        assertEquals(1105, disk.DoWriteSectors(AHCIDiskTest.Pattern(1), 0, false, 0, 1));
    }

    @Test
    void SetMaxAddressMakesLBA28AndLBA48DisksSmaller() {
        for (boolean lba48 : new boolean[] {false, true}) {
            IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(lba48, true));
            assertEquals(8191, disk.ReadNativeMaxAddress().LBA());
            assertEquals(8191, disk.ReadNativeMaxAddressExt().LBA());
            // The stub takes 4999 as the last LBA, so 4999 reads and 5000 does not, with lba48
            // passed through to the read.
            assertTrue(disk.SetMaxAddress(4999).IsOK());
            assertEquals(80, disk.DoReadSectors(ByteBuffer.allocate(512), 0, lba48, true, 4999, 1, 20000));
            assertNotEquals(80, disk.DoReadSectors(ByteBuffer.allocate(512), 0, lba48, true, 5000, 1, 20000));
        }
    }

    @Test
    void DeviceConfigurationOverlayJobs() {
        AHCIDiskTest.AssertDcoJobs(Disk(AHCIDiskTest.Drive(false, true)));
    }

    @Test
    void SmartAttributesOfADriveWithSmartOff() {
        IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(false, false));
        assertEquals(98L, disk.SmartAttributeValue(9).Value());
        assertEquals(97L, disk.SmartAttributeWorst(9).Value());
        assertEquals(1234L, disk.SmartAttributeRaw(9).Value());
        assertEquals(0L, disk.SmartAttributeThreshold(9).Value());
        // 1108152157446 is attribute 5's raw 0x010203040506, so the table prints raw values as
        // plain decimals.
        assertTrue(((String) disk.SmartTable().Value()).contains("\n5 100 99 1108152157446 36\n"));
        assertEquals(2, disk.GetSmartTableHolder().Rows().size());
        // As on AHCI, plain SMART reads fail until SwitchSmart turns SMART on in the stub.
        assertFalse(disk.ReadSmartFeatureThreshold().OK());
        assertTrue(disk.SwitchSmart(true).OK());
        assertTrue(disk.ReadSmartFeatureReadData().OK());
    }

    @Test
    void ReadVerifyReportsTheRequestedRange() {
        IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(true, true));
        // The result echoes the requested start and count; 8100 + 100 = 8200 runs past the 8192
        // sectors, so the second verify fails.
        var result = disk.ReadVerify(8000, (short) 100, 1000);
        assertTrue(result.IsOK());
        assertEquals(8000, result.LBA());
        assertEquals(100, result.SectorCount());
        assertTrue(disk.ReadVerify(8100, (short) 100, 1000).IsError());
        assertEquals("IDE dlMaster", disk.GetInformationId());
    }

    @Test
    void DestroyedSectorsFailOrTimeOut() {
        IDEBridgeDisk disk = Disk(AHCIDiskTest.Drive(false, true));
        // Ten sectors from 15 overlap the bad range 10-19 and give status 81 through DMA; a PIO
        // read of sector 30, marked t, gives 65617.
        System.setProperty(DarthVader.PROPERTY, "10-19,30-30t");
        try {
            assertEquals(81, disk.DoReadSectors(ByteBuffer.allocate(512 * 10), 0, false, true, 15, 10, 20000));
            assertEquals(65617, disk.DoReadSectors(ByteBuffer.allocate(512), 0, false, false, 30, 1, 20000));
        } finally {
            System.clearProperty(DarthVader.PROPERTY);
        }
    }
}
