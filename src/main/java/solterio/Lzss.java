/*
 * Compresses and decompresses LZSS over a 4096-byte ring buffer, with match lengths from 3 to 18.
 * The stream is made of groups: a flag byte, read from its lowest bit up, followed by eight items.
 * A set bit means a literal byte and a clear bit means a two-byte reference packing a 12-bit ring
 * position and the length minus 3. All state is static and initStreams resets it at the start of
 * each call, so calls must not overlap; compress finds matches through the binary trees kept by
 * insertNode and deleteNode.
 */
package solterio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class Lzss {
    private static InputStream input;
    private static byte[] bsBuf;
    private static short matchPos;
    private static short matchLen;
    /**
     * Binary trees over ring positions, with 4096 meaning an empty link. Indices 4097 to 4352 of
     * greater are one root per first byte, and the slot at 4096 gives writes such as parent[q]
     * with q empty a place inside the array.
     */
    private static short[] parent,
            lesser,
            greater;
    private static ByteArrayOutputStream output;

    private static final void initStreams(
            final byte[] rawData) {
        // The 17 bytes past the ring mirror its start, so insertNode can compare 18 bytes from any
        // position without wrapping.
        bsBuf = new byte[4096 + 18 - 1];
        parent = new short[4096 + 1];
        lesser = new short[4096 + 1];
        greater = new short[256 + 4096 + 1];
        input = new ByteArrayInputStream(rawData);
        output = new ByteArrayOutputStream(2048);
    }

    static final byte[] compress(
            final byte[] rawData) throws IOException {
        initStreams(rawData);
        int i, c = 0, len = 0, r, s, last_match_length, code_buf_ptr,
                mask;
        final byte[] code_buf = new byte[17];
        Arrays.fill(parent, 0, parent.length, (short) (4096));
        Arrays.fill(lesser, 0, lesser.length, (short) (4096));
        Arrays.fill(greater, 0, greater.length, (short) (4096));
        code_buf[0] = 0;

        code_buf_ptr = mask = 1;
        s = 0;
        // The window starts 18 bytes before the end of the ring, with the bytes ahead of it
        // zeroed, which is the same start decompress uses; early references into the zeros
        // therefore decode identically.
        r = 4096 - 18;
        Arrays.fill(bsBuf, 0, r, (byte) 0);
        if ((len = input.read(bsBuf, r, 18)) <= 0) {
            return output.toByteArray();
        }
        // Inserts the 18 strings that begin in the zeroed area just before r, then r itself, whose
        // insertion sets the first matchLen and matchPos.
        for (i = 1; i <= 18; ++i) {
            insertNode((short) (r - i));
        }
        insertNode((short) r);
        while (true) {
            // A match can run past the real lookahead into stale bytes, so it is clipped to the
            // bytes left.
            if (matchLen > len) {
                matchLen = (short) len;
            }
            // A match of 2 bytes or fewer costs as much as literals, so a literal is sent and its
            // flag bit is set.
            if (matchLen <= 2) {
                matchLen = 1;
                code_buf[0] |= (byte) mask;
                code_buf[code_buf_ptr++] = bsBuf[r];
            } else {
                // For example, matchPos 0xF34 with length 5 is sent as 0x34 followed by 0xF0 | 2 =
                // 0xF2.
                code_buf[code_buf_ptr++] = (byte) matchPos;
                code_buf[code_buf_ptr++] = (byte) (((matchPos >> 4) & 0xf0 | (matchLen - (2 + 1))));
            }
            last_match_length = matchLen;
            // After eight items mask shifts out of the low byte, and the flag byte is written
            // together with up to 16 item bytes.
            if (((mask <<= 1) & 255) == 0) {
                output.write(code_buf, 0, code_buf_ptr);
                code_buf[0] = 0;
                code_buf_ptr = mask = 1;
            }
            // Slides the window once per byte consumed: the oldest string at s leaves the trees
            // before its byte is overwritten, and the new string at r is inserted.
            for (i = 0; i < last_match_length &&
                    ((c = input.read()) != -1); i++) {
                deleteNode((short) s);
                bsBuf[s] = (byte) c;
                if (s < 18 - 1) {
                    bsBuf[s + 4096] = (byte) c;
                }
                s = (s + 1) & (4096 - 1);
                r = (r + 1) & (4096 - 1);
                insertNode((short) r);
            }
            // After input ends, the window still advances over the matched bytes; len counts the
            // lookahead left, and nothing more is inserted once it reaches zero.
            while (i++ < last_match_length) {
                deleteNode((short) s);
                s = (s + 1) & (4096 - 1);
                r = (r + 1) & (4096 - 1);
                if (--len != 0) {
                    insertNode((short) r);
                }
            }
            if ((len) <= 0) {
                break;
            }
        }

        if (code_buf_ptr > 1) {
            output.write(code_buf, 0, code_buf_ptr);
        }
        return output.toByteArray();
    }

    static final byte[] decompress(
            final byte[] rawData) throws IOException {
        initStreams(rawData);
        int i, j, k, r, c;
        int flags;
        final byte[] tmpBuf = new byte[18];
        r = 4096 - 18;
        Arrays.fill(bsBuf, 0, r, (byte) 0);
        flags = 0;
        int off = 0;
        while (true) {
            // Each flag byte serves eight items. The sign extension from the byte cast only
            // affects bits that never reach bit 0 within those eight shifts.
            if (off > 0) {
                flags >>= 1;
                off--;
            } else {
                // End of input at a flag byte, or partway through an item, ends decoding with the
                // output written so far.
                if (((c = input.read()) == -1)) {
                    break;
                }
                flags = (byte) c;
                off = 7;
            }

            if ((flags & 1) != 0) {
                if (input.read(tmpBuf, 0, 1) != 1) {
                    break;
                }
                c = tmpBuf[0];
                output.write(c);
                bsBuf[r] = (byte) c;
                r = (r + 1) & (4096 - 1);
            } else {
                if (input.read(tmpBuf, 0, 2) != 2) {
                    break;
                }
                i = (tmpBuf[0] & 0xff) |
                        ((tmpBuf[1] & 0xf0) << 4);
                j = (tmpBuf[1] & 0x0f) + 2 + 1;
                // Bytes are copied one at a time and stored back into the ring, so a reference
                // that overlaps its own output repeats a pattern.
                for (k = 0; k < j; k++) {
                    c = bsBuf[(i + k) & (4096 - 1)];
                    tmpBuf[k] = (byte) c;
                    bsBuf[r] = (byte) c;
                    r = (r + 1) & (4096 - 1);
                }
                output.write(tmpBuf, 0, j);
            }
        }
        return output.toByteArray();
    }

    /**
     * Walks down the tree rooted at the new string's first byte, comparing up to 17 more bytes at
     * each node to choose a side and tracking the longest match. When the walk reaches an empty
     * link, r is attached there.
     */
    private static final void insertNode(
            final short r) {
        assert r >= 0 && r < 4096;
        int i;
        int p;
        int cmp;
        cmp = 1;
        p = 4096 + 1 + (bsBuf[r] & 0xFF);
        assert p > 4096;
        lesser[r] = 4096;
        greater[r] = 4096;
        matchLen = 0;
        for (; ; ) {
            // cmp starts at 1, so the first step from a root always goes to greater and the root
            // slots of lesser are never needed.
            if (cmp >= 0) {
                if (greater[p] != 4096) {
                    p = greater[p];
                } else {
                    greater[p] = (short) r;
                    parent[r] = (short) p;
                    return;
                }
            } else {
                if (lesser[p] != 4096) {
                    p = lesser[p];
                } else {
                    lesser[p] = (short) r;
                    parent[r] = (short) p;
                    return;
                }
            }
            // Byte 0 is equal throughout this tree, so comparison starts at byte 1 and i ends as
            // the match length.
            for (i = 1; i < 18; i++) {
                if ((cmp = (0xFF & bsBuf[r + i]) -
                        (0xFF & bsBuf[p + i])) != 0) {
                    break;
                }
            }
            if (i > matchLen) {
                matchPos = (short) p;
                if ((matchLen = (short) i) >= 18) {
                    break;
                }
            }
        }
        // full-length match: the new node takes the old node's place in the tree
        parent[r] = parent[p];
        lesser[r] = lesser[p];
        greater[r] = greater[p];
        parent[lesser[p]] = (short) r;
        parent[greater[p]] = (short) r;
        if (greater[parent[p]] == p) {
            greater[parent[p]] = (short) r;
        } else {
            lesser[parent[p]] = (short) r;
        }
        parent[p] = 4096;
    }

    /**
     * Unlinks p and puts in its place either its only child or, when p has two children, the
     * rightmost node of its left subtree. Positions that are in no tree are ignored.
     */
    private static final void deleteNode(
            final short p // node to be deleted 
    ) {
        assert p >= 0 && p < 4096 + 1;
        short q;
        if (parent[p] == 4096) {
            return;
        }

        if (greater[p] == 4096) {
            q = lesser[p];
        } else {
            if (lesser[p] == 4096) {
                q = greater[p];
            } else {
                q = lesser[p];
                if (greater[q] != 4096) {
                    do {
                        q = greater[q];
                    } while (greater[q] != 4096);
                    greater[parent[q]] = lesser[q];
                    parent[lesser[q]] = parent[q];
                    lesser[q] = lesser[p];
                    parent[lesser[p]] = q;
                }
                greater[q] = greater[p];
                parent[greater[p]] = q;
            }
        }
        parent[q] = parent[p];

        // A root only ever has a greater child, so this test also handles a p that hangs directly
        // under a root.
        if (greater[parent[p]] == p) {
            greater[parent[p]] = q;
        } else {
            lesser[parent[p]] = q;
        }
        parent[p] = 4096;
    }
}
