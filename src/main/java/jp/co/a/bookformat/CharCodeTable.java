/*
 * Maps an integer code to a char by linear search over parallel keys and values arrays; the
 * earliest equal key wins.
 */
package jp.co.a.bookformat;

public final class CharCodeTable
{
	static private int[] keys =
	{
	};

	static private final char[] values = {
	};

	// コードに対応する文字を返す（該当なしは'\0'）
	static public char lookup(
		final int carriercode)
	{
		char result='\0';
		for(int i=0;i<keys.length;++i)
		{
			if(keys[i]==carriercode)
			{
				result=values[i];
				break;
			}
		}
		return result;
	}
}
