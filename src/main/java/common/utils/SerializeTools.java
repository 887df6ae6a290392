package common.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class SerializeTools {
	private static final int TC_CLASSDESC = 0x72, TC_STRING = 0x74;

	/**
	 * Returns the bytes of a Java-serialization file with the classes of oldPackage moved to
	 * newPackage. Only strings that are a whole class name ("a.b.C", "[La.b.C;") or field type
	 * ("La/b/C;") right after a class descriptor or string tag are renamed, each with its two-byte
	 * length rewritten; everything else is copied as is.
	 */
	public static byte[] changePathInSerializedFile(File f, String oldPackage, String newPackage) throws IOException {
		byte[] in = new byte[(int) f.length()];
		DataInputStream din = new DataInputStream(new FileInputStream(f));
		din.readFully(in);
		din.close();
		String oldSlash = oldPackage.replace('.', '/'), newSlash = newPackage.replace('.', '/');
		Pattern dotted = Pattern.compile("(\\[+L)?" + Pattern.quote(oldPackage + ".") + "[\\w$]+;?");
		Pattern slashed = Pattern.compile("\\[*L" + Pattern.quote(oldSlash + "/") + "[\\w/$]+;");
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		int i = 0;
		while (i < in.length) {
			int tag = in[i] & 0xff;
			if ((tag == TC_CLASSDESC || tag == TC_STRING) && i + 3 <= in.length) {
				int len = ((in[i + 1] & 0xff) << 8) | (in[i + 2] & 0xff);
				if (i + 3 + len <= in.length) {
					String s = new String(in, i + 3, len, "UTF-8");
					String renamed = null;
					if (dotted.matcher(s).matches())
						renamed = s.replace(oldPackage + ".", newPackage + ".");
					else if (slashed.matcher(s).matches())
						renamed = s.replace(oldSlash + "/", newSlash + "/");
					if (renamed != null) {
						byte[] b = renamed.getBytes("UTF-8");
						out.write(tag);
						out.write(b.length >> 8);
						out.write(b.length);
						out.write(b, 0, b.length);
						i += 3 + len;
						continue;
					}
				}
			}
			out.write(in[i++]);
		}
		return out.toByteArray();
	}
}
