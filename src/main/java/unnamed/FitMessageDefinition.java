/*
 * Holds a message's field and developer-field definitions and serializes messages against them.
 * Regular fields are keyed by field number, and developer fields by developer data index plus
 * field number. The typed getters look up a field by number, then either resolve the active
 * subfield when given 65534 or reject an explicit subfield that exists but is inactive. setValue
 * creates a missing definition through FieldFactory before storing the value. write emits a header
 * byte, then every field and developer field, falling back to FieldFactory or to the value's own
 * definition when no stored definition matches.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FitMessageDefinition {
	public final String name;
	public final int globalMessageNumber;
	/**
	 * setLocalMessageNumber rejects 16 and above, and write keeps only the low four bits.
	 */
	public int localMessageNumber;
	public final ArrayList fieldDefinitions;
	public final ArrayList developerFieldDefinitions;
	/**
	 * A number of seconds that createFitMessage adds to the time it is given.
	 */
	public long timestamp;
	
	/**
	 * A null source gives an empty "unknown" definition with the default global number and local
	 * number 0. Otherwise only definitions holding at least one value are cloned, so empty fields
	 * are dropped from the copy.
	 */
	public FitMessageDefinition(final FitMessageDefinition other)
	{
		fieldDefinitions = new ArrayList();
		this.developerFieldDefinitions = new ArrayList();
		if (other == null) {
			name = "unknown";
			globalMessageNumber = MessageNumbers.DEFAULT_NUMBER;
			timestamp = 0;
		}
		else {
			name = other.name;
			globalMessageNumber = other.globalMessageNumber;
			localMessageNumber = other.localMessageNumber;
			timestamp = other.timestamp;
		for (final FieldDefinition fd : (ArrayList<FieldDefinition>)other.fieldDefinitions)
	{
			if (fd.getValueCount() > 0)
	{
				final FieldDefinition clone = new FieldDefinition(fd);
				fieldDefinitions.add(clone);
	}
		}
		for (final DeveloperFieldDefinition dfd : (ArrayList<DeveloperFieldDefinition>)other.developerFieldDefinitions)
	{
			if (dfd.getValueCount() > 0)
	{
				final DeveloperFieldDefinition clone2 = new DeveloperFieldDefinition(dfd);
				developerFieldDefinitions.add(clone2);
	}
		}
	}
	}

	public void setLocalMessageNumber(final int number) {
		// Only the upper bound is checked here.
		if (number >= 16)
			throw new FitRuntimeException("Invalid local message number " + number + ".  Local message number must be < 16.");
		localMessageNumber = number;
	}
	
	public EpochDateTime createFitMessage(final Long time){
		// A null time yields null; otherwise the result is the given time plus timestamp seconds.
		if (time == null) return null;
		final EpochDateTime mesgTime = new EpochDateTime(time.longValue());
		mesgTime.addSeconds(timestamp);
		return mesgTime;
	}
	
	public void write(final OutputStream out, final FitMessage mesg) {
		try {
			// The header byte carries just the local message number, masked to its low four bits.
			final int header = localMessageNumber & 0xf;
			final DataOutputStream out2 = new DataOutputStream(out);
			out2.writeByte(header);
		}
		catch (IOException e) {
			throw new FitRuntimeException(e);
		}
		FitMessage message = mesg;
		// A null message is replaced by a FitMessage built from this definition, which is then
		// written.
		if (message == null)
			message = new FitMessage(this);
		for (final FieldValue field : (ArrayList<FieldValue>) message.fields) {
			BaseFieldDefinition def = findFieldDefinition(field.first);
			// When no stored definition has this number, a fresh FieldFactory definition for the
			// global message number does the writing.
			if (def == null)
				def = FieldFactory.create(globalMessageNumber, field.first);
			def.write(out, field);
		}
		for (final DeveloperFieldValue field2 : (ArrayList<DeveloperFieldValue>) message.developerFields) {
			BaseFieldDefinition def = findDeveloperField(field2.getDeveloperDataIndex(), field2.getFieldNumber());
			// When no stored developer definition matches the index and number pair, the value's
			// own definition is used.
			if (def == null)
				def = field2.getDefinition();
			def.write(out, field2);
		}
	}
	
	public void addDeveloperField(final DeveloperFieldDefinition def){
		// A definition with the same field number and developer data index is replaced in place,
		// keeping its position; otherwise the new one is appended.
		for (int pos = 0; pos<developerFieldDefinitions.size(); pos ++){
			final DeveloperFieldDefinition prev = (DeveloperFieldDefinition) developerFieldDefinitions.get(pos);
			if ((prev.getFieldNumber() == def.getFieldNumber()) && (prev.getDeveloperDataIndex() == def.getDeveloperDataIndex())){
				developerFieldDefinitions.set(pos, def);
				return;
			}
		}
		developerFieldDefinitions.add(def);
	}
	
	public void addFieldDefinition(final FieldDefinition def){
		// Appends without checking for an existing number, unlike setFieldDefinition, so
		// duplicates are possible and lookups return the first one.
		fieldDefinitions.add(def);
	}

	public int findFieldDefinitionIndex(final int fieldNum)
	{
		// 65535 means no active subfield
		final FieldDefinition def = FieldFactory.create(globalMessageNumber, fieldNum);
		// The subfields come from a fresh FieldFactory definition, not the stored one; an unknown
		// field or a field with no active subfield gives 65535.
		if (def == null)
			return 65535;
		int result = 0;
		while (true)
		{
			if (result >= def.subfields.size())
				return 65535;

			final SubfieldDefinition sf = (SubfieldDefinition)def.subfields.get(result);
			if (sf.isActive(this))
				break;

			result++;
		}
		return result;
	}

	public final DeveloperFieldDefinition findDeveloperField(final short devDataIndex, final int fieldNum){
		for (final DeveloperFieldDefinition field : (ArrayList<DeveloperFieldDefinition>) developerFieldDefinitions){
			if ((field.getDeveloperDataIndex() == devDataIndex) && (field.getFieldNumber() == fieldNum))
				return field;
		}
		return null;
	}
	
	public Iterable getDeveloperFields(){
		return developerFieldDefinitions;
	}
	
	/**
	 * The search is linear and returns the first definition with a matching number, or null.
	 */
	public FieldDefinition findFieldDefinition(final int fieldNum)
	{
		int result = 0;
		while (true)
		{
			if (result >= fieldDefinitions.size())
				return null;

			if (((FieldDefinition)fieldDefinitions.get(result)).num == fieldNum)
				break;

			result++;
		}
		return (FieldDefinition)fieldDefinitions.get(result);
	}
	
	public FieldDefinition findFieldByName(final String name, final boolean activeSubfield){
		for (int pos=0; pos<fieldDefinitions.size(); pos++){
			if (((FieldDefinition)fieldDefinitions.get(pos)).name.equals(name)) return (FieldDefinition)fieldDefinitions.get(pos);
			
			for (int spos=0; spos<((FieldDefinition)fieldDefinitions.get(pos)).subfields.size(); spos++){
				// A subfield name match returns the parent field; when activeSubfield is true, the
				// subfield must also be active in this message.
				if ((((SubfieldDefinition) ((FieldDefinition)fieldDefinitions.get(pos)).subfields.get(spos)).name.equals(name))
					&& (!activeSubfield || (((SubfieldDefinition) ((FieldDefinition)fieldDefinitions.get(pos)).subfields.get(spos)).isActive(this))))
					return (FieldDefinition)fieldDefinitions.get(pos);				
			}
		}
		return null;
	}

	// a subfield index of 65534 selects the currently active subfield
	public Byte getByte(final int fieldNum, final int arrayIndex, final int subfieldIndex) {
		// The getters share one rule. An explicit subfield that exists but is inactive yields
		// null, while an index that getSubfield does not resolve is passed straight to the value
		// read.
		final FieldDefinition fd = findFieldDefinition(fieldNum);
		if (fd == null) return null;
		if (subfieldIndex == 65534) return fd.getByteValue(arrayIndex, findFieldDefinitionIndex(fieldNum));
		final SubfieldDefinition sfd = fd.getSubfield(subfieldIndex);
		if ((sfd != null) && !sfd.isActive(this))	return null;
		return fd.getByteValue(arrayIndex, subfieldIndex);
	}
	
	public Float getFloat(final int fieldNum, final int arrayIndex, final int subfieldIndex) {
		final FieldDefinition fd = findFieldDefinition(fieldNum);
		if (fd == null)
			return null;
		if (subfieldIndex == 65534)
			return fd.getFloatValue(arrayIndex, findFieldDefinitionIndex(fieldNum));
		final SubfieldDefinition sfd = fd.getSubfield(subfieldIndex);
		if ((sfd != null) && !sfd.isActive(this))
			return null;
		return fd.getFloatValue(arrayIndex, subfieldIndex);
	}

	public Integer getInteger(final int fieldNum, final int arrayIndex, final int subfieldIndex) {
		final FieldDefinition fd = findFieldDefinition(fieldNum);
		if (fd == null)
			return null;
		if (subfieldIndex == 65534)
			return fd.getIntegerValue(arrayIndex, findFieldDefinitionIndex(fieldNum));
		final SubfieldDefinition sfd = fd.getSubfield(subfieldIndex);
		if ((sfd != null) && !sfd.isActive(this))
			return null;
		return fd.getIntegerValue(arrayIndex, subfieldIndex);
	}

	public Long getLong(final int fieldNum, final int arrayIndex, final int subfieldIndex) {
		final FieldDefinition fd = findFieldDefinition(fieldNum);
		if (fd == null)
			return null;
		if (subfieldIndex == 65534)
			return fd.getLongValue(arrayIndex, findFieldDefinitionIndex(fieldNum));
		final SubfieldDefinition sfd = fd.getSubfield(subfieldIndex);
		if ((sfd != null) && !sfd.isActive(this))
			return null;
		return fd.getLongValue(arrayIndex, subfieldIndex);
	}

	public Short getShort(final int fieldNum, final int arrayIndex, final int subfieldIndex){
		final FieldDefinition fd = findFieldDefinition(fieldNum);
		if (fd == null) return null;
		if (subfieldIndex == 65534) return fd.getShortValue(arrayIndex, findFieldDefinitionIndex(fieldNum));
		final SubfieldDefinition sfd = fd.getSubfield(subfieldIndex);
		if ((sfd != null) && !sfd.isActive(this)) return null;
		return fd.getShortValue(arrayIndex, subfieldIndex);
	}
	
	public String getString(final int fieldNum, final int arrayIndex, final int subfieldIndex){
		final FieldDefinition fd = findFieldDefinition(fieldNum);
		if (fd == null) return null;
		if (subfieldIndex == 65534) return fd.getStringValue(arrayIndex, findFieldDefinitionIndex(fieldNum));
		final SubfieldDefinition sfd = fd.getSubfield(subfieldIndex);
		if ((sfd != null) && !sfd.isActive(this)) return null;
		return fd.getStringValue(arrayIndex, subfieldIndex);
	}

	public Collection getFieldDefinitions() {
		// Read-only, but it views the live list, so later additions show through it.
		return Collections.unmodifiableCollection(fieldDefinitions);
	}

	public int getLocalMessageNumber() {
		return localMessageNumber;
	}

	public String getName() {
		return name;
	}

	public int getGlobalMessageNumber() {
		return globalMessageNumber;
	}

	public boolean hasField(final int fieldNum) {
		int result = 0;
		while (true) {
			if (result >= fieldDefinitions.size())
				return false;
			if (((FieldDefinition) fieldDefinitions.get(result)).num == fieldNum)
				break;
			result++;
		}
		return true;
	}

	/**
	 * A definition with the same number is replaced in place; otherwise the new one is appended.
	 */
	public void setFieldDefinition(final FieldDefinition newDef) {
		int result = 0;
		while (true) {
			if (result >= fieldDefinitions.size()) {
				fieldDefinitions.add(newDef);
				return;
			}
			if (((FieldDefinition) fieldDefinitions.get(result)).num == newDef.num) {
				fieldDefinitions.set(result, newDef);
				return;
			}
			result++;
		}
	}
	
	
	public void setValue(final int fieldNum, final int arrayIndex, final Object value, final int subfieldIndex){
		// 65534 is resolved to the active subfield index before the value is stored.
		final int sindex = (subfieldIndex == 65534) ? findFieldDefinitionIndex(fieldNum) : subfieldIndex;
		FieldDefinition def = findFieldDefinition(fieldNum);
		if (def == null){
			def = FieldFactory.create(globalMessageNumber, fieldNum);
			addFieldDefinition(def);
		}
		def.setValue(arrayIndex, value, sindex);
	}

	public void merge(final FitMessageDefinition definition) {
		// Definitions from another global message number are ignored. Only regular field
		// definitions are merged; each replaces the stored one with the same number.
		if (definition.globalMessageNumber != globalMessageNumber)
			return;
		for (final FieldDefinition def : (ArrayList<FieldDefinition>) definition.fieldDefinitions)
			setFieldDefinition(def);
	}

	/**
	 * A new definition starts with local number 0, no fields and a zero timestamp.
	 */
	public FitMessageDefinition(final String name, final int globalMsgNum) {
		this.name = name;
		globalMessageNumber = globalMsgNum;
		localMessageNumber = 0;
		fieldDefinitions = new ArrayList();
		developerFieldDefinitions = new ArrayList();
		timestamp = 0;
	}

}
