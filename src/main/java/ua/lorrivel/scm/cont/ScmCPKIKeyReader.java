/*
 * Parses a chain of key records from container data, where each record has a CRC-checked header
 * whose offsets point to its key bytes and to the next header. read_all collects the keys of one
 * type, or of every type when asked for 0, while read_key stops at the first exact type match and
 * returns null if the chain ends without one. The session overload fetches the container bytes
 * under ScmCPKIKey's label and application and passes them to the stream form.
 */
package ua.lorrivel.scm.cont;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.lorrivel.ccx509.core.ctx.Crc32Engine;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmSession;

public class ScmCPKIKeyReader {
    final protected static int HEADER_MAGIC = 0x63504b49; // 'cPKI'

    public static ScmCPKIKey[] read_all(final InputStream iis, final int requested_type) throws IOException {
        final BufferedInputStream is = new BufferedInputStream(iis);
        // The mark never leaves the start of the data, because each reset returns there and marks
        // again, so every offset counts from the first byte of the stream: a next offset of 64
        // puts the second header 64 bytes from the start. The Integer.MAX_VALUE limit keeps the
        // buffer able to reset back that far.
        is.mark(Integer.MAX_VALUE);
        final Vector<ScmCPKIKey> key_list = new Vector<ScmCPKIKey>();
        final Crc32Engine crc32 = new Crc32Engine(0);

        for (;;) {
            // Restarted for each record so the checksum covers just this header's fields read
            // through the engine; the stored CRC is read with IOHelper and stays out of the sum.
            crc32.reset(0);

            final int org_crc32 = IOHelper.read_int(is);
            final int magic = crc32.read_int(is);
            if (magic != HEADER_MAGIC) {
                throw new IOException("Неизвестный формат ключевого контейнера.");
            }

            final byte version = crc32.read_byte(is);
            // Only version byte 0x64 is accepted; the message splits the byte by 100, so 0x64
            // would show as 1.0 and 0x65 as 1.1.
            if (version != 0x64) {
                throw new IOException("Неподдерживаемая версия формата ключевого контейнера: " + version / 100 + "." + version % 100);
            }

            // Смещение следующего ключа (0 - если больше ключей нет)
            final short next_header_offset = crc32.read_short(is);
            // Тип ключа
            final short key_type = crc32.read_short(is);
            // Смещение ключа
            final short key_data_offset = crc32.read_short(is);
            // Размер ключа
            final short key_size = crc32.read_short(is);
            // Реальный размер
            final short key_real_size = crc32.read_short(is);

            if (crc32.get_crc32() != org_crc32) {
                throw new IOException("Несовпадение CRC32 заголовка ключевой записи");
            }

            // A requested type of 0 works as a wildcard and keeps every record.
            if (requested_type == 0 || requested_type == key_type) {
                is.reset();
                is.mark(Integer.MAX_VALUE);
                // The skip is repeated until the whole offset is passed, so key bytes are read
                // from the right place.
                skip_fully(is, (long)key_data_offset);

                final byte[] key_data = crc32.read(is, key_size);

                final ScmCPKIKey key = new ScmCPKIKey(key_type, key_data, key_real_size);
                key_list.add(key);
            }

            // The offset is a signed short, so zero or any raw value from 0x8000 up ends the
            // chain.
            if (next_header_offset <= 0) {
                break;
            }

            is.reset();
            is.mark(Integer.MAX_VALUE);
            skip_fully(is, (long)next_header_offset);
        }

        final ScmCPKIKey[] key_array = new ScmCPKIKey[key_list.size()];
        return key_list.toArray(key_array);
    }

    public static ScmCPKIKey read_key(final InputStream iis, final int requested_type) throws IOException {
        final BufferedInputStream is = new BufferedInputStream(iis);
        is.mark(Integer.MAX_VALUE);
        final Crc32Engine crc32 = new Crc32Engine(0);

        for (;;) {
            crc32.reset(0);

            final int org_crc32 = IOHelper.read_int(is);
            final int magic = crc32.read_int(is);
            if (magic != HEADER_MAGIC) {
                throw new IOException("Неизвестный формат ключевого контейнера.");
            }

            final byte version = crc32.read_byte(is);
            if (version != 0x64) {
                throw new IOException("Неподдерживаемая версия формата ключевого контейнера: " + version / 100 + "." + version % 100);
            }

            // Смещение следующего ключа (0 - если больше ключей нет)
            final short next_header_offset = crc32.read_short(is);
            // Тип ключа
            final short key_type = crc32.read_short(is);
            // Смещение ключа
            final short key_data_offset = crc32.read_short(is);
            // Размер ключа
            final short key_size = crc32.read_short(is);
            // Реальный размер
            final short key_real_size = crc32.read_short(is);

            if (crc32.get_crc32() != org_crc32) {
                throw new IOException("Несовпадение CRC32 заголовка ключевой записи");
            }

            // Unlike read_all, 0 here matches only a key whose type is 0.
            if (requested_type == key_type) {
                is.reset();
                is.mark(Integer.MAX_VALUE);
                skip_fully(is, (long)key_data_offset);

                final byte[] key_data = crc32.read(is, key_size);
                final ScmCPKIKey key = new ScmCPKIKey(key_type, key_data, key_real_size);
                return key;
            }

            if (next_header_offset <= 0) {
                break;
            }

            is.reset();
            is.mark(Integer.MAX_VALUE);
            skip_fully(is, (long)next_header_offset);
        }

        // Reached when the last header has been passed with no type match.
        return null;
    }

    public static ScmCPKIKey read_key(final ScmSession session, final int requested_type) throws IOException, ScmException {
        final byte[] data = session.read_container(ScmCPKIKey.SC_FILE_LABEL, ScmCPKIKey.SC_FILE_APPLICATION);
        final ByteArrayInputStream is = new ByteArrayInputStream(data);

        return read_key(is, requested_type);
    }

    /**
     * Skips exactly n bytes unless the stream ends first, in which case it returns quietly with
     * bytes still unskipped.
     */
    private static void skip_fully(final InputStream is, long n) throws IOException {
        while (n > 0) {
            long skipped = is.skip(n);
            // A skip may return 0 before the end, so one byte is read to either move forward or
            // detect the end.
            if (skipped <= 0) {
                if (is.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
