package ru.pelraro.util;

import java.util.ArrayList;

/**
 * Streaming tokenizer: data may arrive in several chunks, and a tag split across chunks is carried
 * in pending until its '>' shows up.
 */
public abstract class HtmlParser {

	public static final int FLAG_CLOSE_FLAG = 1;
	public static final int FLAG_AUTO_CLOSE_FLAG = 2;

	public static final int TYPE_OPEN_TAG = 0;
	public static final int TYPE_CLOSE_TAG = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_DECLARATION = 4;

	public static class TagInfo {
		public int flags;
		public ByteSlice name = new ByteSlice();
		public ByteSlice attributes = new ByteSlice();

		public boolean parseTag(ByteSlice buffer) {

			flags = 0;

			// The shortest valid tag is three characters, such as "<a>".
			if (buffer.length() < 3) {
				return false;
			}

			if (buffer.charAt(0) != '<'
					|| buffer.charAt(buffer.length() - 1) != '>') {
				return false;
			}

			// skip '<' and '>' chars
			buffer.assign(buffer.sub(1, buffer.length() - 2));

			// handle closing-tags
			if (buffer.charAt(0) == '/') {
				flags |= FLAG_CLOSE_FLAG;

				// Also remove the / char so parsing is easier
				buffer.assign(buffer.tail(1));
			}

			// "</>" leaves nothing after the slash and is rejected.
			if (buffer.length() == 0) {
				return false;
			}

			// handle self-closing tags
			if (buffer.charAt(buffer.length() - 1) == '/') {
				// A self-closing tag is also marked as closing, so emitToken reports it as
				// TYPE_CLOSE_TAG and isComplete treats it as finished.
				flags |= FLAG_AUTO_CLOSE_FLAG | FLAG_CLOSE_FLAG;
			}

			int namelen = 0;
			int i;

			int rawLen = buffer.length();

			// find the whitespace and calc the length of the tag name
			for (i = 0; i < rawLen; i++) {

				char c = buffer.charAt(i);
				// namelen counts only non-whitespace characters, so leading whitespace shifts the
				// name slice; "< a>" gives the name " a" cut short by one.
				if (!Character.isWhitespace(c)) {
					++namelen;
				}

				// The last character also ends the name, so "br/" keeps its trailing slash in the
				// name.
				if (Character.isWhitespace(c) || i == rawLen - 1) {

					if (namelen == 0) {
						return false;
					}

					// store the name
					name.assign(buffer.sub(0, namelen));

					// save the attributes
					if (i < rawLen - 1) {
						// Everything after the first whitespace, including a trailing '/', is kept
						// raw; it is parsed only when toAttributes is called.
						attributes = buffer.tail(i + 1);
					} else {
						attributes = new ByteSlice();
					}

					break;
				}
			}
			return true;
		}

		public final boolean isSelfClosing() {
			return (flags & FLAG_AUTO_CLOSE_FLAG) > 0;
		}
	}

	public static class Attribute {
		public ByteSlice name = new ByteSlice();
		public ByteSlice value = new ByteSlice();
	}

	public static class AttributeList {

		public ArrayList<Attribute> attributes = new ArrayList<Attribute>();

		public void parseAttributes(ByteSlice buffer) {

			// Stops at the first piece with no '=', so a valueless attribute such as "checked"
			// ends parsing and drops anything after it.
			while (buffer.length() > 0) {
				buffer.trimLeadingWhitespace();

				int equalPos = buffer.indexOfChar('=');

				if (equalPos < 0) {
					break;
				}

				ByteSlice name = buffer.sub(0, equalPos);
				buffer.assign(buffer.tail(equalPos + 1));

				buffer.trimLeadingWhitespace();
				if (buffer.length() == 0) {
					break;
				}

				char op = buffer.charAt(0);
				int closePos;
				int restam;

				if (op == '\'') {
					buffer.assign(buffer.tail(1));
					closePos = buffer.indexOfChar('\'');
				} else if (buffer.charAt(0) == '"') {
					buffer.assign(buffer.tail(1));
					closePos = buffer.indexOfChar('"');
				} else {
					// An unquoted value runs up to and including the first whitespace character;
					// for "a=b c" the value is "b ".
					closePos = 0;
					int buflen = buffer.length();
					for (int i = 0; i < buflen; i++) {
						closePos++;
						if (Character.isWhitespace(buffer.charAt(i))) {
							break;
						}
					}
				}

				// A quote that never closes drops that attribute and everything after it.
				if (closePos < 0) {
					break;
				}

				Attribute attr = new Attribute();
				attr.name = name;
				attr.value = buffer.sub(0, closePos);
				attributes.add(attr);

				// The extra +1 skips the closing quote; unquoted values already include their
				// ending whitespace, so nothing more is skipped.
				restam = (op == '\'' || op == '"') ? closePos + 1 : closePos;
				buffer.assign(buffer.tail(restam));
			}
		}

		/**
		 * returns some attribute value by name.
		 * 
		 * @param name
		 *            name of the desired attribute
		 */
		public String getValue(String name) {
			for (Attribute attr : this.attributes) {
				// Matching ignores case and returns the first attribute of that name, or null when
				// none matches.
				if ((name.compareToIgnoreCase(attr.name.toString()) == 0)) {
					return attr.value.toString();
				}
			}
			return null;
		}

		/**
		 * returns an attribute value by name
		 * 
		 * @param name
		 *            name of the desired attribute
		 */
		public ByteSlice findValueBuffer(final ByteSlice name) {
			final String nameStr = name.toString();
			for (Attribute attr : this.attributes) {

				if ((nameStr.compareToIgnoreCase(attr.name.toString()) == 0)) {
					return attr.value;
				}
			}
			return null;
		}

	}

	public static class ParseState {
		ParseState() {
			this.done = false;
		}

		/**
		 * token type, one of the TYPE_ constants
		 */
		public int type;

		/**
		 * raw data of the token
		 */
		public ByteSlice buffer = new ByteSlice();

		/**
		 * token offet : the position of this token in the current html file.
		 */
		public int position;

		/**
		 * tag data extracted (only for tags)
		 */
		public TagInfo tag = new TagInfo();

		/**
		 * set this flag to stop parsing
		 */
		public boolean done = false;

		/**
		 * True for an opening tag or a self-closing one.
		 */
		public final boolean isComplete() {
			return (type == TYPE_OPEN_TAG || (type == TYPE_CLOSE_TAG && isSelfClosing()));
		}

		// attributes are parsed only on request
		public AttributeList toAttributes() {
			AttributeList atl = new AttributeList();
			atl.parseAttributes(tag.attributes);
			return atl;
		}

		public final boolean isSelfClosing() {
			return this.tag.isSelfClosing();
		}
	}

	/**
	 * parsing buffer
	 */
	ByteSlice buffer = new ByteSlice();

	/**
	 * current buffer position
	 */
	int offset = 0;

	/**
	 * beggining of the last text chunk found
	 */
	int chunkStart = 0;

	/**
	 * total consumed bytes;
	 */
	protected int consumed = 0;

	/**
	 * current parsing state
	 */
	ParseState state = new ParseState();

	/**
	 * beggining of the last tag found
	 */
	int tagStart = 0;

	/**
	 * current pending tag data
	 */
	ByteSlice pending = new ByteSlice();

	public HtmlParser() {
		reset();
	}

	/**
	 * returns a string from a byte slice
	 * 
	 * @param slice
	 *            a slice
	 * @return a string
	 */
	public static String bufferToString(ByteSlice slice) {
		if (slice == null) {
			return null;
		} else {
			return slice.toPlainText();
		}
	}

	public static String normalizeString(String source) {
		if (source == null) {
			return null;
		} else {
			// Uses the platform default charset to turn the string into bytes.
			final ByteSlice buffer = new ByteSlice(source.getBytes());
			final String result = buffer.toPlainText();
			return result;
		}
	}

	void reset() {
		consumed = 0;
	}

	public void parse(ByteSlice slice) {

		// put the data chunk into the buffer
		buffer.assign(slice);

		// Cope with any pending data from last chunk
		if (consumed != (tagStart + pending.length())) {
			// Flush out any old pending data
			pending = new ByteSlice();
		}

		int buflen = buffer.length();
		offset = 0;

		int pos;

		// Loop until no more tags are found or parsing is stopped
		while (true) {
			// While a split tag is pending, the first step of the next chunk looks for its '>'
			// without searching for '<' first.
			if (pending.length() == 0) {
				pos = parseTagStart();

				if (pos < 0) { // no new tags found
					break;
				}
			}

			// onToken may set done during text emission, so the loop checks it after each
			// dispatch.
			if (state.done) {
				break;
			}

			pos = parseTagEnd();

			if (pos < 0) {
				// unfinished tag is kept as pending data
				break;
			}

			if (state.done) {
				break;
			}
		} // End while buffer start

		// consumed advances by the whole chunk, even when parsing stopped early, so positions in
		// later chunks stay absolute.
		consumed += buflen;
	}

	/**
	 * Called for every token found
	 * 
	 * @param token
	 *            the current token
	 */
	protected abstract void onToken(final ParseState token);

	void emitToken(ByteSlice tbuf, int pos) {
		state.buffer.assign(tbuf);
		state.position = pos;

		// Whatever parseTag rejects, such as "<>", is reported as a declaration.
		if (!state.tag.parseTag(tbuf)) {
			state.type = TYPE_DECLARATION;
		} else if ((state.tag.flags & FLAG_CLOSE_FLAG) > 0) {
			state.type = TYPE_CLOSE_TAG;
		} else {
			state.type = TYPE_OPEN_TAG;
		}
		dispatch();
	}

	int parseTagStart() {
		int pos = buffer.indexOfChar('<');
		if (pos < 0) {
			emitText(-1);
		} else {
			if (pos > 0) {
				emitText(pos - 1);
			}
			// The text before '<' was already cut from buffer by emitText, so pos here is measured
			// on the buffer before that cut; offset and pos use the same base.
			offset += pos;
			tagStart = consumed + offset;
		}
		return pos;
	}

	int parseTagEnd() {
		int p = buffer.indexOfChar('>');

		if (p < 0) {
			// With no '>', the rest of the chunk is stored whole as the start of a tag to finish
			// in the next chunk.
			pending.appendSlice(buffer);
		} else {
			int restam = p + 1;
			ByteSlice scratch = buffer.sub(0, restam);

			buffer.assign(buffer.tail(restam));

			if (pending.length() > 0) {
				pending.appendSlice(scratch);
				emitToken(pending, tagStart);

				// Reset the pending string
				pending.reset();
			} else {
				// The absolute position is consumed plus offset, since offset is the index within
				// the current chunk.
				emitToken(scratch, consumed + offset);
			}
			offset += restam;
		}
		return p;
	}

	/**
	 * p is the index of the last text character, or -1 to emit the whole remaining buffer; an
	 * empty remaining buffer is still dispatched as a text token.
	 */
	void emitText(int p) {
		this.state.type = TYPE_TEXT;
		this.state.position = offset + consumed;

		if (p < 0) {
			this.state.buffer.assign(this.buffer);
		} else {
			this.state.buffer.assign(this.buffer.sub(0, p + 1));
		}

		if (p > -1) {
			buffer.assign(buffer.tail(p + 1));
		}

		dispatch();

	}

	boolean isBlank(ByteSlice buffer) {
		boolean blank = true;
		for (int i = 0; i < buffer.length(); i++) {
			if (!Character.isSpace(buffer.charAt(i))) {
				blank = false;
				break;
			}
		}
		return blank;
	}

	void dispatch() {
		onToken(state);
	}
}
