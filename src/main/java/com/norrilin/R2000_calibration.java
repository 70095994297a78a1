package com.norrilin;

import com.zenmelio.SLBthReader;

import java.util.ArrayList;
import java.util.List;

/** Vendor commands of the module's radio chip; Tagled lights the LED tags in the field. */
public class R2000_calibration {

	public enum R2000cmd {
		Tagled(0x2D, 0x01);

		int opcode;
		int sub;

		R2000cmd(int opcode, int sub) {
			this.opcode = opcode;
			this.sub = sub;
		}
	}

	/** The whole frame of cmd with its data. */
	public byte[] GetSendCmd(R2000cmd cmd, byte[] data) {
		Byte[] bdata = new Byte[data.length + 1];
		bdata[0] = (byte) cmd.sub;
		for (int i = 0; i < data.length; i++)
			bdata[i + 1] = data[i];
		return new SLBthReader().Build_CustomCmds(cmd.opcode, bdata);
	}

	/** The LED tags that lit: [metadata flags(2), count(1), per tag: metadata, EPC length(1), EPC]. */
	public class TagLED_DATA {
		public TagReadData[] Tags = new TagReadData[0];
		public HardWareDetector.Module_Type Module;

		public TagLED_DATA() {
		}

		public TagLED_DATA(byte[] data, int len, HardWareDetector.Module_Type module) {
			Module = module;
			int flags = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
			int pos = 3;
			List<TagReadData> tags = new ArrayList<TagReadData>();
			for (int n = 0; n < (data[2] & 0xff) && pos < len; n++) {
				int[] meta = new int[5];
				int[] sizes = { 1, 1, 1, 3, 4 };
				for (int b = 0; b < sizes.length; b++) {
					if ((flags & (1 << b)) == 0)
						continue;
					for (int k = 0; k < sizes[b]; k++)
						meta[b] = (meta[b] << 8) | (data[pos++] & 0xff);
				}
				byte[] epc = new byte[data[pos++] & 0xff];
				System.arraycopy(data, pos, epc, 0, epc.length);
				pos += epc.length;
				tags.add(new TagReadData(epc, meta[2], meta[0], (byte) meta[1], meta[3], meta[4], new byte[0]));
			}
			Tags = tags.toArray(new TagReadData[0]);
		}
	}

	public static void Copyto(TagLED_DATA from, TagLED_DATA to) {
		to.Tags = from.Tags;
		to.Module = from.Module;
	}
}
