/*
 * Splits strings at a separator character and wraps text into lines that fit given pixel widths.
 * wrapText handles explicit '\n' breaks and gives each overlong segment to wrapWord. wrapWord
 * breaks greedily by summing character widths. The first line may use a different width from the
 * lines after it. Lines are collected in an ItemList and copied into a String array.
 */
import javax.microedition.lcdui.Font;

/** 
 * <p>Represents a set of  utilities to work with Strings. </p>
 */
public final class TextUtils {

	/**
	 * For example, "a,b" with ',' gives ["a","b"], "a," gives ["a",""], and ",," gives three empty
	 * strings. With no separator, the result is an array holding str itself.
	 */
	public final static String[] 	split(String str, char separator) {
		char[] ch = str.toCharArray();
		int lastIndex = 0;
		ItemList list = null;
		for (int i = 0; i<ch.length; i++) {
			char c=ch[i];
			if (c==separator) {
				if (list == null) {
					list = new ItemList();
				}
				list.add(new String(ch, lastIndex,i - lastIndex));
				lastIndex=i+1;
			}
		}

		if (list == null) {
			return new String[] {str};
		}

		list.add(new String(ch,lastIndex, ch.length-lastIndex));


                String[] r = new String[list.size];
                r = (String[]) list.toArray(r);
                return r;
	}


	public final static String[] 	wrapText(String text, Font font, int first, int next) {

		// A width of zero or less turns wrapping off.
		if (first <= 0 || next <= 0) { return new String[]{text}; }

		boolean phrase = (text.indexOf('\n') != -1);
		int textWidth=0;

		// Text that has no newline and fits the first width comes back as a single line.
		if ((textWidth =  font.stringWidth(text))<=first && !phrase){
		 return new String[]{text};
		} else{
			ItemList tmpLines = new ItemList();

			if(!phrase){
				wrapWord(text, font, first, next, tmpLines);

			} else {
				char[] chars = text.toCharArray();
				int counter = 0;
		    		int startPos = 0;
	    			char chr=' ';

	    			for (counter = 0; counter < chars.length; counter++) {

					chr=chars[counter];
		    			// A segment ends at each '\n', which is dropped, or at the last character,
		    			// which is kept. So "ab\ncd" gives "ab" and "cd".
		    			if (chr=='\n' || counter==chars.length-1) {
    						String value = counter==chars.length-1 && chr!='\n'? new String (chars,startPos,counter+1-startPos):
					                        new String (chars,startPos, counter-startPos);

		    				textWidth=font.stringWidth(value);

		    				if (textWidth<=first)	{
	    						tmpLines.add(value);
		    				}else {
		    					wrapWord(value, font, first, next, tmpLines);
		    				}
		    				startPos = counter + 1;
		    				// Every segment after the first uses the next width.
		    				first = next;
		    			}
	    			}

				// A trailing newline adds a final empty line: "ab\n" gives ["ab",""].
				if (chr=='\n'){ tmpLines.add(""); }
			}

			// convertir a array
			String[] result = new String[tmpLines.size]; 
			result = (String[]) tmpLines.toArray( result ); 
	    		return result;

		}
	}


	/**
	 * Widths add up one character at a time. When the sum reaches the limit past index 0, the line
	 * breaks at the last space or tab seen, dropping that character. If no space or tab has been
	 * seen, it cuts just before the current character.
	 */
	private final static void 	wrapWord(String text, Font font, int first, int next, ItemList tmpLines){

   		int startPos = 0;
		int break_i = -1, break_length = 0;

		int lineWidth =0;
		char[] chars = text.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{

		    lineWidth+=font.charWidth( chars[i]);
		    if (chars[i] == '\n') {
				tmpLines.add( new String(chars, startPos, i - startPos));
				break_i = -1;

	    			startPos = i + 1;
	    			lineWidth = 0;
	    			first=next;
	    			i = startPos;

			}
			else if (lineWidth>=first && i>0)
		    {
			if (break_i==-1){
		    		i--;
                   	System.out.println("value="+text+", i="+i+", startPos="+startPos);
           		tmpLines.add( new String(chars, startPos, i - startPos));
					startPos = i;

		    		lineWidth = 0;
			}else{
				lineWidth-=break_length;
		    		tmpLines.add( new String(chars, startPos, break_i - startPos));

					startPos = break_i+1;
			    	break_i = -1;
			}
		    first=next;

		}else if ( chars[i] == ' ' || chars[i] == '\t' ) {
			break_i = i; break_length = lineWidth;
		}
	    }
		// The remainder always becomes the last line, even when it is empty.
		tmpLines.add( new String(chars, startPos,chars.length-startPos));
	}

}
