/*
 * Lists display aspect ratios as text labels, with UNDEFINED holding an empty label for an unset
 * value.
 */
package app.model

enum class AspectRatio(val ratio:String) {
    UNDEFINED    	( ""       ),
    _2_40_1  	    ("2.40:1"  ),
	_2_35_1  	    ("2.35:1"  ),
	_2_20_1  	    ("2.20:1"  ),
	_1_85_1  	    ("1.85:1"  ),
	_1_78_1  	    ("1.78:1"  ),
	_1_66_1  	    ("1.66:1"  ),
	_1_33_1  	    ("1.33:1"  );

    companion object {
    }

}
