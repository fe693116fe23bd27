/*
 * JUnit tests for field values held in buffers laid out by a FieldTemplate, and for the record
 * that writeInfo and readInfo exchange. They also cover template lookup, the AlarmData,
 * StaticRecord and HistoryRecord decoders, and range values on RdtField. layOut builds one
 * template holding 26 bytes of static fixed fields, two variable strings and one dynamic field,
 * and putAll fills every static field.
 */
package pellevel.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import pellevel.net.util.ReadHandle;

/**
 * Field values on the buffers laid out by a template and the decoders.
 */
public class FieldTest {

	private FieldTemplate template;

	private AbstractDBObject object;

	private static RdtField field(String name, int style, int type, int offset, int len) {
		RdtField field = new RdtField();
		field.name = name;
		field.style = style;
		field.type = type;
		field.offset = offset;
		field.len = len;
		field.rangeValue = "";
		return field;
	}

	@Before
	public void layOut() {
		// VERSION is static, so this setting stays for any later test in the same JVM.
		OPRTDB.VERSION = OPRTDB.V3;
		// Template ID 9, which writeInfo sends as its first byte.
		template = new FieldTemplate(9);
		template.addRdtField(field("B", 1, RdtField.BYTE, 0, 1));
		template.addRdtField(field("S", 1, RdtField.SHORT, 1, 2));
		template.addRdtField(field("I", 1, RdtField.INT, 3, 4));
		template.addRdtField(field("F", 1, RdtField.FLOAT, 7, 4));
		template.addRdtField(field("A", 1, RdtField.ASCII, 11, 6));
		template.addRdtField(field("D", 1, RdtField.DOUBLE, 17, 8));
		template.addRdtField(field("T", 1, RdtField.BOOLEAN, 25, 1));
		// V and W have no offset or length; they travel as variable strings after the fixed bytes.
		template.addRdtField(field("V", 1, RdtField.VARCHAR, 0, 0));
		template.addRdtField(field("W", 1, RdtField.VARCHAR, 0, 0));
		// Style 0 makes AV dynamic, so putValue refuses it.
		template.addRdtField(field("AV", 0, RdtField.FLOAT, 2, 4));
		object = new AbstractDBObject() {
		};
		object.setFieldTemplate(template);
	}

	private void putAll() throws OPException {
		object.putValue("B", "100");
		object.putValue("S", "-300");
		object.putValue("I", "-70000");
		object.putValue("F", "1.5");
		object.putValue("A", "ABCDEF");
		// The shorter write must replace the whole field, so A reads AB and not the tail of
		// ABCDEF.
		object.putValue("A", "AB");
		object.putValue("D", "-2.25");
		// A boolean field given 3 reads back as 1.
		object.putValue("T", "3");
		// Surrounding spaces are trimmed, so V reads var.
		object.putValue("V", "  var ");
		object.putValue("W", "second");
	}

	private static void assertValues(AbstractDBObject o) throws OPException {
		assertEquals("100", o.getValueString("B"));
		assertEquals("-300", o.getValueString("S"));
		assertEquals("-70000", o.getValueString("I"));
		assertEquals("1.5", o.getValueString("F"));
		assertEquals("AB", o.getValueString("A"));
		assertEquals("-2.25", o.getValueString("D"));
		assertEquals("1", o.getValueString("T"));
		assertEquals("var", o.getValueString("V"));
		assertEquals("second", o.getValueString("W"));
	}

	@Test
	public void everyFieldTypeReadsBackWhatWasPut() throws OPException {
		putAll();
		assertValues(object);
		// 26 is the end of T at offset 25, the last fixed byte.
		assertEquals(26, object.staticFixedFieldValue.length);
	}

	@Test
	public void recordTravelsAsTemplateIdFixedBytesAndVariableStrings() throws Exception {
		putAll();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		assertEquals(0, object.writeInfo(new DataOutputStream(buf)));
		byte[] bytes = buf.toByteArray();
		assertEquals(9, bytes[0]);
		// 1 template byte and 26 fixed bytes, then 2 + 3 for var and 2 + 6 for second, 40 in all;
		// V is sent trimmed.
		assertEquals(1 + 26 + 2 + 3 + 2 + 6, bytes.length);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// The template byte is skipped because readInfo is called just after it.
		in.readByte();
		AbstractDBObject copy = new AbstractDBObject() {
		};
		copy.setFieldTemplate(template);
		assertEquals(0, copy.readInfo(in, 0));
		assertValues(copy);
	}

	@Test
	public void refusedFieldsAndValues() {
		try {
			object.putValue("AV", "1");
			fail("dynamic field");
		} catch (OPException e) {
		}
		try {
			object.getValueString("NOPE");
			fail("unknown field");
		} catch (OPException e) {
		}
		try {
			// 200 is outside a signed byte, so parsing throws NumberFormatException instead of
			// OPException.
			object.putValue("B", "200");
			fail("out of byte range");
		} catch (NumberFormatException e) {
		} catch (OPException e) {
			fail(e.getMessage());
		}
	}

	@Test
	public void templateLookupPrefersDynamicFields() {
		// With a dynamic B added next to the static one, lookup by name must return the dynamic
		// field.
		template.addRdtField(field("B", 0, RdtField.SHORT, 0, 2));
		assertEquals(RdtField.DYNAMIC, template.getRdtField("B").getStyle());
		// W, the second variable field, reports offset 1.
		assertEquals(1, template.getRdtField("W").getOffset());
		assertNull(template.getRdtField("NOPE"));
	}

	@Test
	public void alarmDataDecodesByPointType() {
		byte[] buf = new byte[16];
		// Buffer used here: time in seconds at 0, point ID at 4, type byte at 8, status short at
		// 10, value at 12; 60 s reads as 60000 ms.
		ReadHandle.put(buf, 0, 60);
		ReadHandle.put(buf, 4, 77);
		ReadHandle.put(buf, 10, (short) 3);
		ReadHandle.put(buf, 12, 2.5f);
		AlarmData analog = new AlarmData(buf);
		assertEquals(60000, analog.getDate().getTime());
		assertEquals(77, analog.getPID());
		assertEquals(3, analog.getAlarmStatus());
		assertEquals(2.5, analog.getValue(), 0);

		buf[8] = 1;
		// With byte 8 set to 1 the same bytes give 1.0.
		assertEquals(1.0, new AlarmData(buf).getValue(), 0);
		buf[8] = 2;
		// 40000 does not fit a signed short, so reading back 40000.0 shows this type decodes the
		// value as unsigned.
		ReadHandle.put(buf, 12, (short) 40000);
		assertEquals(40000.0, new AlarmData(buf).getValue(), 0);
	}

	@Test
	public void staticRecordReadsItsFieldsInWireOrder() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		// 2000000000 s times 1000 is 2000000000000 ms, beyond int range, so the time must be
		// computed in long.
		out.writeInt(2000000000);
		out.writeShort(1);
		out.writeFloat(10f);
		out.writeFloat(9f);
		out.writeFloat(1f);
		out.writeFloat(24f);
		StaticRecord record = new StaticRecord();
		assertEquals(0, record.read(new DataInputStream(new ByteArrayInputStream(buf.toByteArray()))));
		assertEquals(2000000000000L, record.getTime().getTime());
		assertEquals(1, record.getStatus());
		assertEquals(10f, record.getFlowValue(), 0);
		assertEquals(9f, record.getMaxValue(), 0);
		assertEquals(1f, record.getMinValue(), 0);
		assertEquals(24f, record.getHoursValue(), 0);
		// Three bytes are too few for the time field, so read returns -1 instead of throwing.
		assertEquals(-1, record.read(new DataInputStream(new ByteArrayInputStream(new byte[3]))));
	}

	@Test
	public void historyRecordValuesFollowTheRecordType() throws Exception {
		byte[] data = new byte[10];
		// A status short at 0 and a float at 2.
		ReadHandle.put(data, 0, (short) 1);
		ReadHandle.put(data, 2, 4.5f);
		HistoryRecord given = new HistoryRecord(new Date(1000), data);
		// The given array is used as is, not copied.
		assertSame(data, given.getRecordData());
		assertEquals(4.5f, given.getValueFloat(), 0);
		assertEquals(1, given.getStatus());

		HistoryRecord r8 = new HistoryRecord(DBPoint.R8);
		r8.setValue(-1.25);
		assertEquals(-1.25, r8.getValue(), 0);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(60);
		// The same bytes decode to 1.0 for DX and to the following int 7 for DU.
		out.writeShort(0x0103);
		out.writeInt(7);
		HistoryRecord dx = new HistoryRecord(DBPoint.DX);
		assertEquals(0, dx.read(new DataInputStream(new ByteArrayInputStream(buf.toByteArray()))));
		assertEquals(60000, dx.getTime().getTime());
		assertEquals(1.0, dx.getValue(), 0);
		HistoryRecord du = new HistoryRecord(DBPoint.DU);
		assertEquals(0, du.read(new DataInputStream(new ByteArrayInputStream(buf.toByteArray()))));
		assertEquals(7.0, du.getValue(), 0);
	}

	@Test
	public void rangeValues() {
		RdtField field = field("RT", 1, RdtField.BYTE, 0, 1);
		assertNull(field.getRangeValue());
		// With no range list set, any default is accepted.
		assertTrue(field.setDefaultValue("9"));
		// Entries use code=label form; lookups work by label or by code.
		field.setRangeValue(new String[] { "0=off", "1=on" });
		assertEquals(2, field.getRangeValue().length);
		assertEquals("1", field.getValue("on").getValue());
		assertEquals("off", field.getValue("0").toString());
		assertNull(field.getValue("2"));
		// Once a range is set, the default must be one of its codes.
		assertFalse(field.setDefaultValue("2"));
		assertTrue(field.setDefaultValue("1"));
		assertEquals("1", field.getDefaultValue());
		// An entry without = is accepted next to labelled ones.
		field.setRangeValue(new String[] { "0", "1=on" });
		assertEquals("1", field.getValue("on").getValue());

		RdtField unranged = new RdtField();
		assertTrue(unranged.setDefaultValue("9"));
		// Without a range, lookup finds nothing, even for the value set as default.
		assertNull(unranged.getValue("9"));
	}
}
