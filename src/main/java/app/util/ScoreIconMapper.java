/*
 * Maps an integer score to a drawable resource id in bands of ten, through one shared instance.
 */
package app.util;

import org.jetbrains.annotations.NotNull;

import dk.alvelor.mymovies3forandroidfree.R;

public final class ScoreIconMapper
{
	@NotNull
	public final static ScoreIconMapper INSTANCE = new ScoreIconMapper();
	
	private ScoreIconMapper() {}
	
	public final int iconForScore(int score)
	{
		// Each band is half-open, so 75 matches 70 <= score < 80 and yields ic_70_blue. Scores of
		// 100 and above take ic_100_gold. Negative scores fall through to the last branch and get
		// ic_0_green, like 0 to 9.
		if (0 <= score && score < 10) return R.drawable.ic_0_green;
		else if (10 <= score && score < 20) return R.drawable.ic_10_green;
		else if (20 <= score && score < 30) return R.drawable.ic_20_green;
		else if (30 <= score && score < 40) return R.drawable.ic_30_green;
		else if (40 <= score && score < 50) return R.drawable.ic_40_green;
		else if (50 <= score && score < 60) return R.drawable.ic_50_green;
		else if (60 <= score && score < 70) return R.drawable.ic_60_green;
		else if (70 <= score && score < 80) return R.drawable.ic_70_blue;
		else if (80 <= score && score < 90) return R.drawable.ic_80_blue;
		else if (90 <= score && score < 100) return R.drawable.ic_90_gold;
		else if (score >= 100) return R.drawable.ic_100_gold;
		else return R.drawable.ic_0_green;
	}

}
