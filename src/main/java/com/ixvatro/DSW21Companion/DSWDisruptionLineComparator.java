/*
 * Orders disruption lines by a fixed rank per means of transport, then by natural ordering of line
 * numbers within the same rank.
 */
package com.ixvatro.DSW21Companion;

import com.ixvatro.common.util.NaturalOrderUtil;
import com.ixvatro.efa.basic.DisruptionLine;

import java.util.Comparator;

public class DSWDisruptionLineComparator implements Comparator<DisruptionLine>
{
	@Override
	public int compare(DisruptionLine lhs, DisruptionLine rhs)
	{
		int lhsIndex = getIndexByMot(lhs.getMot());
		int rhsIndex = getIndexByMot(rhs.getMot());
		
		// A lower rank sorts first; for example, MOT 2 (rank 1) comes before MOT 5 (rank 2).
		if (lhsIndex > rhsIndex)
		{
			return 1;
		}
		else if (rhsIndex > lhsIndex)
		{
			return -1;
		}
		else
		{
			// Equal ranks, such as MOT 5 and MOT 19 (both rank 2), fall back to natural order, so
			// line "2" sorts before "10".
			return NaturalOrderUtil.compare(lhs.getLine().getNumber(), rhs.getLine().getNumber());
		}
	}

	// Sort rank of a means of transport; lower ranks come first
	private int getIndexByMot(int mot)
	{
		// Negative MOTs rank 0 and sort ahead of all others; unlisted values such as 20 rank 7,
		// last.
		if (mot < 0)
		{
			return 0;
		}
		else if (mot == 2 || mot == 3 || mot == 4)
		{
			return 1;
		}
		else if (mot == 5 || mot == 6 || mot == 7 || mot == 19)
		{
			return 2;
		}
		else if (mot == 1)
		{
			return 3;
		}
		else if (mot == 0 || mot == 13 || mot == 14 || mot == 15 || mot == 16 || mot == 18)
		{
			return 4;
		}
		else if (mot == 10)
		{
			return 5;
		}
		else if (mot == 8 || mot == 9 || mot == 11 || mot == 12 || mot == 17)
		{
			return 6;
		}
		else
		{
			return 7;
		}
	}
}
