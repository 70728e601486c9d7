/*
 * Runs one pass over a single drive object. It sends an identify command through an AHCI channel
 * and builds an AHCIDisk from the 512 bytes returned. It then writes 600 patterned sectors with
 * three markers and reads them back over AHCI and over a USB-IDE bridge channel. Last, it scans
 * the read-back bytes with a SignatureFinder. The identify data must come first, since both disk
 * objects are built from it.
 */
package Example;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DataMining.SignatureFinder;
import Stubs.StubDrive;

import Common.Buffers.CopyBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes 600 sectors to a stand-in LBA28 drive through AHCI, reads them back through AHCI and the
 * USB-IDE bridge, and looks for file signatures and encrypted volumes in them.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        StubDrive drive = new StubDrive("EXAMPLE DRIVE", "EX0001", 4096, false, true, new long[] {9, 98, 97, 1234, 0});
        AHCIChannel channel = new AHCIChannel(drive, 0, true, 1);
        ATARegisters identify = new ATARegisters();
        // Only ir7 is Set, so ProcessATACommand writes that byte alone and, once the drive is
        // ready, moves 512 bytes into identifyData.
        identify.Set(IDERegister.ir7, 0xec);
        byte[] identifyData = new byte[512];
        channel.ProcessATACommand(identify, identifyData, DataDirection.ddIn, 20000, 512);
        AHCIDisk disk = new AHCIDisk(channel, identifyData);

        ByteBuffer written = ByteBuffer.allocate(600 * 512);
        // Each byte is (i / 512 + i) cut to a byte, so each sector differs: byte 513 is 1 + 513 =
        // 514, stored as 2.
        for (int i = 0; i < written.capacity(); i++)
            written.put(i, (byte) (i / 512 + i));
        // The markers overwrite the start of LBAs 3, 300 and 500; ISO-8859-1 keeps each char as
        // one byte.
        written.put(3 * 512, "%PDF".getBytes(StandardCharsets.ISO_8859_1));
        written.put(300 * 512, "PK\3\4".getBytes(StandardCharsets.ISO_8859_1));
        written.put(500 * 512, "LUKS\u00ba\u00be".getBytes(StandardCharsets.ISO_8859_1));
        System.out.println(disk.Model() + " " + disk.SerialNumber() + ": AHCI write of 600 sectors gives "
                + disk.DoWriteSectors(written, disk.OpenDevice(false, true), false, 0, 600));
        ByteBuffer read = ByteBuffer.allocate(600 * 512);
        int status = disk.DoReadSectors(read, disk.OpenDevice(true, false), false, true, 0, 600, 20000);
        // ByteBuffer.equals compares the bytes between position and limit, so both buffers are
        // rewound to compare all 307200 bytes.
        System.out.println("AHCI read gives " + status + ", same data: " + read.rewind().equals(written.rewind()));
        System.out.println("SMART raw of attribute 9: " + disk.SmartAttributeRaw(9).Value()
                + ", native max address: " + disk.ReadNativeMaxAddress().LBA());

        IDEBridgeDisk bridgeDisk = new IDEBridgeDisk(new IDEBridgeChannel(drive, 0, false), ATADeviceLocation.dlMaster, 0, identifyData);
        ByteBuffer bridgeRead = ByteBuffer.allocate(600 * 512);
        status = bridgeDisk.DoReadSectors(bridgeRead, 0, false, true, 0, 600, 20000);
        System.out.println("USB-IDE bridge read gives " + status + ", same data: " + bridgeRead.equals(written));

        ExecutorService pool = Executors.newSingleThreadExecutor();
        // "%PDF" gets id 1 and "PK\3\4" id 2, by their order in the argument list.
        SignatureFinder finder = new SignatureFinder(SignatureTree("", "%PDF", "PK\3\4"), pool);
        CopyBuffer sectors = new CopyBuffer(600 * 512);
        // This absolute bulk put copies all 600 sectors to index 0 of the direct buffer and moves
        // neither buffer's position.
        sectors.Buffer().put(0, read, 0, read.capacity());
        finder.BeginCalculateSignatures(sectors, 0);
        finder.WaitApplySignatures();
        System.out.println("Signatures (LBA=id): " + finder.FlushResults());
        System.out.println("Encrypted volume at LBA " + finder.FindEncryptedSignatures(sectors, 0));
        pool.shutdown();
    }

    /**
     * The signature tree that libDataMining reads, with ids 1, 2, ... for the signatures in order.
     */
    public static byte[] SignatureTree(String prefix, String... signatures) {
        // Each node is a 4-byte little-endian id (-1 when no signature equals the prefix) and a
        // child-count byte. Then, for each child in ascending character order, it holds the
        // character, a 4-byte little-endian length and the child node built by recursion on prefix
        // plus that character.
        ByteArrayOutputStream children = new ByteArrayOutputStream();
        TreeSet<Character> next = new TreeSet<>();
        int id = -1;
        for (int i = 0; i < signatures.length; i++) {
            if (signatures[i].equals(prefix))
                id = i + 1;
            else if (signatures[i].startsWith(prefix))
                next.add(signatures[i].charAt(prefix.length()));
        }
        for (char c : next) {
            byte[] child = SignatureTree(prefix + c, signatures);
            children.write(c);
            children.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(child.length).array());
            children.writeBytes(child);
        }
        // For the one signature "AB", the "B" leaf is 5 bytes with id 1, the "A" node 5 + 1 + 4 +
        // 5 = 15 bytes, and the root 5 + 1 + 4 + 15 = 25 bytes.
        return ByteBuffer.allocate(5 + children.size()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id).put((byte) next.size()).put(children.toByteArray()).array();
    }
}
