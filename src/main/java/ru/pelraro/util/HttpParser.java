/*
 * Base for HtmlParser subclasses. The bytes of type 2 tokens are collected in buffer2, and each
 * type 0 or 1 token hands the collected value to parseResult. Other token types are ignored.
 * MatchingParser uses this to keep the text of a non-empty value that ends at a type 1 token whose
 * tag name equals its query.
 */
package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "HTTPParser")
public abstract class HttpParser extends HtmlParser {
	private static final Log LOG = Log.forClass(HttpParser.class);
	boolean finished;
	private Context context;
	ByteSlice buffer2 = new ByteSlice();
	
	public HttpParser(Context context) {
		this.context = context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public abstract void parseResult(ParseState state, ByteSlice tagValue);

	@Override
	public void onToken(ParseState state) {
		int type = state.type;
		
		// type 2 tokens are accumulated; types 0 and 1 flush the accumulated value
		if (type == 2) {
			buffer2.appendSlice(state.buffer);
		} else if (type == 0 || type == 1) {
			
			// buffer2 is reset as soon as parseResult returns, so an implementation that keeps the
			// value must copy it, as MatchingParser does with toString().
			parseResult(state, buffer2);
			buffer2.reset();
		} 
	}
	
	public void finish() {
		this.finished = true;
		
	}
	
	static class MatchingParser extends HttpParser {
		String result;
		ByteSlice query;
		
		
		public MatchingParser(Context context, String query) {
			super(context);
			this.query = new ByteSlice(query);
		}
		
		@Override
		public void parseResult(ParseState state, ByteSlice tagValue) {
			if (state.type == 1) {
				if (state.tag.name.contentEquals(query)) {
					if (tagValue.length() > 0) {
						this.result = tagValue.toString();
						finish();
					}
				}
			}
		}
	}
}
