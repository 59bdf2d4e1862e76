// Stand-in for the PPCS SDK's record download chunk head (no registry serves the vendor SDK): 4 bytes,
// file flag (1 data, 2 last, 115 file head), flag (102 with a file head), then the little-endian
// 16-bit size of the chunk that follows on channel 4.
package com.p2p.pppp_api;

public class DownloadRecFileStreamHead {
    public int sFileFlag;
    public int u32Flag;
    public int u32Size;

    public DownloadRecFileStreamHead(byte[] b) {
        sFileFlag = b[0] & 0xFF;
        u32Flag = b[1] & 0xFF;
        u32Size = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
    }
}
