/*
 * Reads a UTF-8 property-list file into memory and extracts, for each per-language dictionary
 * after the userinterfaceItems key, the string values of the keys named in PlistKeys. load must be
 * called first. It fills parallel arrays indexed by dictionary, sized by how many language keys
 * appear in the whole file, and then drops the text. selectLanguage moves the shared index to the
 * dictionary whose language matches, and getTitle, getAuthor and getPublisher read that slot,
 * which starts at 0. Tags are found by plain text search through findElement rather than by an XML
 * parser.
 */
package jp.co.a.bookformat;

import java.io.File;
import java.io.FileInputStream;

public final class PlistParser
{
	private String path=null;
	private String content=null;
	/**
	 * Slot read by the getters; it stays 0 until selectLanguage finds a match.
	 */
	private int index=0;
	/**
	 * Number of language keys found by load; it bounds selectLanguage's search and is the length
	 * of every array below.
	 */
	private int count=0;

	private String[] languages=null;
	private String[] titles=null;
	private String[] subtitles=null;
	private String[] introductions=null;
	private String[] titleIndexes=null;
	private String[] copyrights=null;
	private String[] authors=null;
	private String[] publishers=null;
	private String[] ratings=null;

	public PlistParser(
		final String path)
	{
		this.path=path;
	}

	/**
	 * Searches from offset for the next element whose text right after '<' and any whitespace
	 * starts with qname, so closing tags never match because '/' follows '<'. For <key>title</key>
	 * at 0 it returns start 1 (the tag name), value title (text up to the next '<') and end 15
	 * (the following '>'); a '/' before '>' gives an empty value with end just past that '/'.
	 * Returns null when the text runs out.
	 */
	private BookInfo findElement(
		final String qname,
		int offset)
	{
		BookInfo result=new BookInfo();
		int start;
		String tname;

		int pos,endPos,end;
		char ch;
		for(;;)
		{
			start=content.indexOf("<",offset);
			if(start<0)
				return(null);
			start++;

			for(pos=start;pos<content.length();pos++)
			{
				ch=content.charAt(pos);
				if(ch!=' ' &&
				   ch!='\t' &&
				   ch!='\r' &&
				   ch!='\n')
					break;
			}
			if(pos>=content.length())
				return(null);
			start=pos;
			if(start+qname.length()>content.length())
				return(null);

			tname=new String(content.substring(start,start+qname.length()));
			if(qname.equals(tname))
				break;

			// Resume after this '<' so the same tag is not found again.
			offset=start;
		}

		result.start=start;
		result.name=tname;
		pos+=result.name.length();
		for(;pos<content.length();pos++)
		{
			ch=content.charAt(pos);
			if(ch!=' ' &&
			   ch!='\t' &&
			   ch!='\r' &&
			   ch!='\n')
			{
				if(ch=='/')
				{
					pos++;
					result.end=pos;
					result.value="";
					return(result);
				}
				if(ch=='>')
					break;
			}
		}
		if(pos>=content.length())
			return(null);

		pos++;
		endPos=content.indexOf("<",pos);
		if(endPos<0)
			return(null);

		result.value=new String(content.substring(pos,endPos));
		end=content.indexOf(">",endPos);
		if(end<0)
			return(null);
		result.end=end;
		return(result);
	}

	/**
	 * Each getter returns null until load has allocated the arrays, and an entry is also null when
	 * its dictionary lacked that key.
	 */
	public final String getTitle()
	{
		return titles==null?null:titles[index];
	}
	/**
	 * Returns false and leaves the selected slot unchanged when no loaded language equals the
	 * argument; before load count is 0, so it returns false.
	 */
	public final boolean selectLanguage(
		final String language)
	{
		boolean result=false;
		for(int i=0;i<count;++i)
		{
			if(languages[i].equals(language))
			{
				index=i;
				result=true;
				break;
			}
		}
		return(result);
	}
	public final String getAuthor()
	{
		return authors==null?null:authors[index];
	}
	public final String getPublisher()
	{
		return publishers==null?null:publishers[index];
	}

	public final boolean load()
	{
		boolean result=false;
		FileInputStream stream=null;
		byte[] buffer;
		int n;
		BookInfo element;
		int[] endPositions;
		int offset;
		int endPos;

		do
		{
			if(path==null || path.length()==0)
				break;
			File file=new File(path);
			if(!file.exists())
				break;

			try
			{
				stream=new FileInputStream(file);
				// The whole file is taken with one read call, and a short read makes load fail
				// rather than parse partial text.
				buffer=new byte[(int)file.length()];
				n=stream.read(buffer);
				if(n!=(int)file.length())
					break;
				content=new String(buffer,"UTF-8");
			}
			catch(Exception e)
			{
				break;
			}
			finally
			{
				// Runs on every path out of the try; any exception from close, including when the
				// stream was never opened, is swallowed.
				try
				{
					stream.close();
				}
				catch(Exception e)
				{
				}
			}

			// languageキーの数をカウント
			count=0;
			// The number of language keys in the entire file sets how many dictionaries are read.
			offset=0;
			while(true)
			{
				element=findElement(PlistTags.keyTag,offset);
				if(element==null ||
				   (element!=null && element.value.equals(PlistKeys.keyLanguage)))
				{
					if(element==null)
						break;
					count++;
				}
				offset=element.end;
			}
			if(count<=0)
				break;
			languages=new String[count];
			titles=new String[count];
			subtitles=new String[count];
			introductions=new String[count];
			titleIndexes=new String[count];
			copyrights=new String[count];
			authors=new String[count];
			publishers=new String[count];
			ratings=new String[count];

			endPositions=new int[count];

			// userinterfaceItemsの領域を取得
			offset=0;
			while(true)
			{
				element=findElement(PlistTags.keyTag,offset);
				if(element==null)
					break;
				if(element.value.equals(PlistKeys.keyUserInterfaceItems))
					break;
				offset=element.end;
			}
			if(element==null)
				break;
			// Later dict searches begin at the userinterfaceItems key, so the first dict found is
			// the one after it.
			offset=element.start;

			// endPosを求める
			for(int i=0;i<count;++i)
			{
				element=findElement(PlistTags.dictTag,offset);
				if(element==null)
					break;

				offset=element.start;
				// Each dictionary's bound is the first closing dict tag after its opening tag; if
				// there is none, load returns false.
				endPos=content.indexOf("</dict>",offset);
				endPositions[i]=endPos;
				if(endPos<0)
					return(result);
			}
			if(element==null)
				break;

			// 各辞書のキーに対応する文字列を取得
			offset=0;
			// Scanning restarts at the file start, so keys before the first bound, including those
			// ahead of userinterfaceItems, are read into slot 0.
			for(int i=0;i<count;++i)
			{
				for(;;)
				{
					element=findElement(PlistTags.keyTag,offset);
					// A key ending at or past this bound is not consumed, since offset is not
					// advanced, and becomes the first key checked for the next dictionary.
					if(element==null || element.end>=endPositions[i])
						break;

					offset=element.end;
					if(element.value.equals(PlistKeys.keyLanguage))
					{
						// The value is the next string element after the key; if none is found,
						// the break below ends this dictionary's scan.
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							languages[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyTitle))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							titles[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keySubtitle))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							subtitles[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyIntroduction))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							introductions[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyTitleIndex))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							titleIndexes[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyCopyright))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							copyrights[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyAuthor))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							authors[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyPublisher))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							publishers[i]=element.value;
							continue;
						}
					}
					else if(element.value.equals(PlistKeys.keyRating))
					{
						element=findElement(PlistTags.stringTag,offset);
						if(element!=null)
						{
							ratings[i]=element.value;
							continue;
						}
					}
					else
					{
						// 未知のキーは読み飛ばす
						continue;
					}
					break;
				}
			}
			// Text is released once all slots are filled; failure paths leave it set.
			content=null;
			result=true;
		}
		while(false);

		return(result);
	}
}
