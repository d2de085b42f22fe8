package jp.co.a.bookformat;

import java.io.File;
import java.io.FileInputStream;

public final class PlistParser
{
	private String path=null;
	private String content=null;
	private int index=0;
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

	private BookInfo findElement(
		final String qname,
		int offset)
	{
		BookInfo result=new BookInfo();
		int startPage;
		String tname;

		int pos,endPos,endPage;
		char ch;
		for(;;)
		{
			startPage=content.indexOf("<",offset);
			if(startPage<0)
				return(null);
			startPage++;

			for(pos=startPage;pos<content.length();pos++)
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
			startPage=pos;
			if(startPage+qname.length()>content.length())
				return(null);

			tname=new String(content.substring(startPage,startPage+qname.length()));
			if(qname.equals(tname))
				break;

			offset=startPage;
		}

		result.startPage=startPage;
		result.title=tname;
		pos+=result.title.length();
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
					result.endPage=pos;
					result.author="";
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

		result.author=new String(content.substring(pos,endPos));
		endPage=content.indexOf(">",endPos);
		if(endPage<0)
			return(null);
		result.endPage=endPage;
		return(result);
	}

	public final String getTitle()
	{
		return titles==null?null:titles[index];
	}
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
		BookInfo bookInfo;
		int[] endPositions;
		int startPage;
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
			startPage=0;
			while(true)
			{
				bookInfo=findElement(PlistTags.keyTag,startPage);
				if(bookInfo==null ||
				   (bookInfo!=null && bookInfo.author.equals(PlistKeys.keyLanguage)))
				{
					if(bookInfo==null)
						break;
					count++;
				}
				startPage=bookInfo.endPage;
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
			startPage=0;
			while(true)
			{
				bookInfo=findElement(PlistTags.keyTag,startPage);
				if(bookInfo==null)
					break;
				if(bookInfo.author.equals(PlistKeys.keyUserInterfaceItems))
					break;
				startPage=bookInfo.endPage;
			}
			if(bookInfo==null)
				break;
			startPage=bookInfo.startPage;

			// endPosを求める
			for(int i=0;i<count;++i)
			{
				bookInfo=findElement(PlistTags.dictTag,startPage);
				if(bookInfo==null)
					break;

				startPage=bookInfo.startPage;
				endPos=content.indexOf("</dict>",startPage);
				endPositions[i]=endPos;
				if(endPos<0)
					return(result);
			}
			if(bookInfo==null)
				break;

			// 各辞書のキーに対応する文字列を取得
			startPage=0;
			for(int i=0;i<count;++i)
			{
				for(;;)
				{
					bookInfo=findElement(PlistTags.keyTag,startPage);
					if(bookInfo==null || bookInfo.endPage>=endPositions[i])
						break;

					startPage=bookInfo.endPage;
					if(bookInfo.author.equals(PlistKeys.keyLanguage))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							languages[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyTitle))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							titles[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keySubtitle))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							subtitles[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyIntroduction))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							introductions[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyTitleIndex))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							titleIndexes[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyCopyright))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							copyrights[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyAuthor))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							authors[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyPublisher))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							publishers[i]=bookInfo.author;
							continue;
						}
					}
					else if(bookInfo.author.equals(PlistKeys.keyRating))
					{
						bookInfo=findElement(PlistTags.stringTag,startPage);
						if(bookInfo!=null)
						{
							ratings[i]=bookInfo.author;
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
			content=null;
			result=true;
		}
		while(false);

		return(result);
	}
}
