/*
 * Maps the running Android device and a chosen camera source to a fixed Profile holding two
 * integers and a float offset. getProfile builds one key from Build.MANUFACTURER and Build.MODEL.
 * It then walks an ordered chain of prefix tests, each paired with either CAMERA_FRONT or
 * CAMERA_BACK, and returns a new Profile from the first test that passes. No state is kept between
 * calls, so every lookup re-reads the build fields and allocates a new object. A device or source
 * with no matching test yields null, which callers of getProfile must handle.
 */
package com.alnorix.vlc;

import android.os.Build;

/**
 * Has only static members and no fields, so it needs no instance, and it is visible only inside
 * com.alnorix.vlc because it is declared without public.
 */
class DeviceCameraProfiles {

	/**
	 * Immutable value holder: all three fields are final and assigned once in the constructor, and
	 * getProfile creates a new instance for each match rather than sharing cached ones.
	 */
	static class Profile {
		/**
		 * The fields are package-private, so code in com.alnorix.vlc reads them directly, and they
		 * hold exactly the values written in the table.
		 */
		final int width;
		final int height;
		final float offset;

		/**
		 * Performs no checks, so any int pair and any float, including negatives such as -0.6f
		 * from the table, are kept unchanged.
		 */
		public Profile(int width, int height, float offset) {
			this.width = width;
			this.height = height;
			this.offset = offset;
		}

	}


	// Looks up the per-device camera values by manufacturer and model; null for unknown devices.
	static Profile getProfile(VlcDecoder.VlcDecoderSource source) {
		// The comma joins manufacturer and model, so a prefix such as "LGE,Nexus 5" matches only
		// when the manufacturer is exactly LGE, while the model part is still a prefix test.
		// startsWith is case-sensitive, so the manufacturer text in each test (samsung, HUAWEI,
		// motorola, LGE, HTC) must match the device's reported casing.
		String deviceModel = Build.MANUFACTURER + "," + Build.MODEL;

		// Order matters here: "LGE,Nexus 5X" also starts with "LGE,Nexus 5", so the 5X tests must
		// stay above the Nexus 5 tests, or a Nexus 5X would receive the Nexus 5 values. For a
		// Nexus 5X with CAMERA_BACK, this test fails on the source and the next one returns 731,
		// 597, -0.3f.
		if(deviceModel.startsWith("LGE,Nexus 5X") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(641, 390, 0.5f);

		if(deviceModel.startsWith("LGE,Nexus 5X") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(731, 597, -0.3f);

		// A plain "LGE,Nexus 5" key is shorter than "LGE,Nexus 5X", so it fails both tests above
		// and first matches here.
		if(deviceModel.startsWith("LGE,Nexus 5") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(438, 45, -0.4f);

		if(deviceModel.startsWith("LGE,Nexus 5") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(642, 392, 0.0f);

		// Samsung tests stop after the family digits, so every model code beginning SM-G92,
		// whatever letters follow, gets these values.
		if(deviceModel.startsWith("samsung,SM-G92") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(665, 445, 0.1f);

		if(deviceModel.startsWith("samsung,SM-G92") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(485, 32, 0.3f);

		// Worked case: a key of "samsung,SM-G930F" fails both SM-G92 tests, and with CAMERA_FRONT
		// this test returns 663, 440, 0.4f.
		if(deviceModel.startsWith("samsung,SM-G93") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(663, 440, 0.4f);

		if(deviceModel.startsWith("samsung,SM-G93") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(657, 427, 0.0f);

		if(deviceModel.startsWith("samsung,SM-G95") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(680, 477, 0.3f);

		if(deviceModel.startsWith("samsung,SM-G95") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(654, 419, 0.2f);

		if(deviceModel.startsWith("samsung,SM-N92") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(663, 441, -0.5f);

		if(deviceModel.startsWith("samsung,SM-N92") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(500, 67, -0.1f);

		// A branch with several prefixes joined by || matches when any one of them holds, so all
		// three EVA variants share one pair of front and back profiles.
		if((deviceModel.startsWith("HUAWEI,EVA-L09") ||
				deviceModel.startsWith("HUAWEI,EVA-L19") ||
				deviceModel.startsWith("HUAWEI,EVA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(480, 239, -0.1f);

		if((deviceModel.startsWith("HUAWEI,EVA-L09") ||
				deviceModel.startsWith("HUAWEI,EVA-L19") ||
				deviceModel.startsWith("HUAWEI,EVA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(1139, 888, -0.2f);

		if((deviceModel.startsWith("HUAWEI,VIE-L29") ||
				deviceModel.startsWith("HUAWEI,VIE-L29") ||
				deviceModel.startsWith("HUAWEI,VIE-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(633, 32, -0.5f);

		if((deviceModel.startsWith("HUAWEI,VIE-L29") ||
				deviceModel.startsWith("HUAWEI,VIE-L29") ||
				deviceModel.startsWith("HUAWEI,VIE-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(934, 534, -0.3f);

		if((deviceModel.startsWith("HUAWEI,MHA-L29") ||
				deviceModel.startsWith("HUAWEI,MHA-L29") ||
				deviceModel.startsWith("HUAWEI,MHA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(633, 375, 0.1f);

		if((deviceModel.startsWith("HUAWEI,MHA-L29") ||
				deviceModel.startsWith("HUAWEI,MHA-L29") ||
				deviceModel.startsWith("HUAWEI,MHA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(732, 620, 0.6f);

		if((deviceModel.startsWith("HUAWEI,FRD-L09") ||
				deviceModel.startsWith("HUAWEI,FRD-L09") ||
				deviceModel.startsWith("HUAWEI,FRD-L09")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(480, 239, 0.0f);

		if((deviceModel.startsWith("HUAWEI,FRD-L09") ||
				deviceModel.startsWith("HUAWEI,FRD-L09") ||
				deviceModel.startsWith("HUAWEI,FRD-L09")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(935, 536, -0.6f);

		if((deviceModel.startsWith("HUAWEI,BLN-L21") ||
				deviceModel.startsWith("HUAWEI,BLN-L21") ||
				deviceModel.startsWith("HUAWEI,BLN-L21")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(535, 138, 0.5f);

		if((deviceModel.startsWith("HUAWEI,BLN-L21") ||
				deviceModel.startsWith("HUAWEI,BLN-L21") ||
				deviceModel.startsWith("HUAWEI,BLN-L21")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(720, 565, 0.2f);

		// The space in "HTC,HTC 10" is part of the prefix, so the model must begin with exactly
		// that text, and any longer model name that starts with it also matches.
		if((deviceModel.startsWith("HTC,HTC 10") ||
				deviceModel.startsWith("HTC,HTC 10") ||
				deviceModel.startsWith("HTC,HTC 10")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(665, 444, 0.4f);

		if((deviceModel.startsWith("HTC,HTC 10") ||
				deviceModel.startsWith("HTC,HTC 10") ||
				deviceModel.startsWith("HTC,HTC 10")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(701, 527, 0.7f);

		// The manufacturer must be reported in lower case here, because startsWith would reject
		// MOTOROLA.
		if((deviceModel.startsWith("motorola,XT1650") ||
				deviceModel.startsWith("motorola,XT1650") ||
				deviceModel.startsWith("motorola,XT1650")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(643, 395, 0.2f);

		if((deviceModel.startsWith("motorola,XT1650") ||
				deviceModel.startsWith("motorola,XT1650") ||
				deviceModel.startsWith("motorola,XT1650")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(642, 386, -0.4f);

		if((deviceModel.startsWith("LGE,LG-H845") ||
				deviceModel.startsWith("LGE,LG-H845") ||
				deviceModel.startsWith("LGE,LG-H845")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(644, 397, -0.4f);

		if((deviceModel.startsWith("LGE,LG-H845") ||
				deviceModel.startsWith("LGE,LG-H845") ||
				deviceModel.startsWith("LGE,LG-H845")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(479, 20, -0.5f);

		if((deviceModel.startsWith("LGE,LG-H990") ||
				deviceModel.startsWith("LGE,LG-H990") ||
				deviceModel.startsWith("LGE,LG-H990")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(681, 482, 0.2f);

		if((deviceModel.startsWith("LGE,LG-H990") ||
				deviceModel.startsWith("LGE,LG-H990") ||
				deviceModel.startsWith("LGE,LG-H990")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(483, 27, 0.4f);

		// The SM-N95 entries share the width and height of the SM-G95 entries and differ only in
		// the front offset, 0.4f against 0.3f.
		if(deviceModel.startsWith("samsung,SM-N95") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(680, 477, 0.4f);

		if(deviceModel.startsWith("samsung,SM-N95") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(654, 419, 0.2f);

		// For SM-A52, both sources return the same three values, so the camera choice does not
		// change the result. SM-A72 and SM-A60 below follow the same pattern.
		if(deviceModel.startsWith("samsung,SM-A52") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(661, 435, -0.3f);

		if(deviceModel.startsWith("samsung,SM-A52") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(661, 435, -0.3f);

		if(deviceModel.startsWith("samsung,SM-G96") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(680, 477, 0.5f);

		if(deviceModel.startsWith("samsung,SM-G96") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(654, 419, 0.5f);

		// The CLT group lists an L29, an L09 and an AL00 prefix. The EML group below uses the same
		// three suffixes and the same back values, 750, 653, -0.5f.
		if((deviceModel.startsWith("HUAWEI,CLT-L29") ||
				deviceModel.startsWith("HUAWEI,CLT-L09") ||
				deviceModel.startsWith("HUAWEI,CLT-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(994, 248, -0.6f);

		if((deviceModel.startsWith("HUAWEI,CLT-L29") ||
				deviceModel.startsWith("HUAWEI,CLT-L09") ||
				deviceModel.startsWith("HUAWEI,CLT-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(750, 653, -0.5f);

		if((deviceModel.startsWith("HUAWEI,EML-L29") ||
				deviceModel.startsWith("HUAWEI,EML-L09") ||
				deviceModel.startsWith("HUAWEI,EML-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(995, 249, -0.2f);

		if((deviceModel.startsWith("HUAWEI,EML-L29") ||
				deviceModel.startsWith("HUAWEI,EML-L09") ||
				deviceModel.startsWith("HUAWEI,EML-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(750, 653, -0.5f);

		if(deviceModel.startsWith("samsung,SM-A72") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(662, 437, 0.0f);

		if(deviceModel.startsWith("samsung,SM-A72") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(662, 437, 0.0f);

		if(deviceModel.startsWith("samsung,SM-A60") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(658, 428, 0.0f);

		if(deviceModel.startsWith("samsung,SM-A60") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(658, 428, 0.0f);

		if((deviceModel.startsWith("HUAWEI,VKY-L29") ||
				deviceModel.startsWith("HUAWEI,VKY-L09") ||
				deviceModel.startsWith("HUAWEI,VKY-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(689, 500, 0.0f);

		if((deviceModel.startsWith("HUAWEI,VKY-L29") ||
				deviceModel.startsWith("HUAWEI,VKY-L09") ||
				deviceModel.startsWith("HUAWEI,VKY-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(589, 290, 0.1f);

		if(deviceModel.startsWith("samsung,SM-N96") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(680, 477, 0.2f);

		if(deviceModel.startsWith("samsung,SM-N96") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(654, 419, 0.8f);

		if(deviceModel.startsWith("samsung,SM-A75") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(644, 396, -0.2f);

		if(deviceModel.startsWith("samsung,SM-A75") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(644, 396, 0.1f);

		if(deviceModel.startsWith("samsung,SM-A53") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(680, 477, 0.3f);

		if(deviceModel.startsWith("samsung,SM-A53") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(657, 426, -0.1f);

		if(deviceModel.startsWith("samsung,SM-A32") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(687, 494, -0.4f);

		if(deviceModel.startsWith("samsung,SM-A32") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(709, 544, 0.2f);

		if(deviceModel.startsWith("samsung,SM-J73") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(690, 502, 0.5f);

		if(deviceModel.startsWith("samsung,SM-J73") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(709, 544, 0.2f);

		if(deviceModel.startsWith("samsung,SM-J53") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(517, 623, -0.2f);

		if(deviceModel.startsWith("samsung,SM-J53") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(709, 544, 0.2f);

		if(deviceModel.startsWith("samsung,SM-J33") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(493, 543, -0.4f);

		if(deviceModel.startsWith("samsung,SM-J33") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(486, 519, 0.0f);

		// "HTC,HTC U11" does not begin with "HTC,HTC 10", and the reverse also holds, so no key
		// can match both groups and their order relative to each other does not matter.
		if((deviceModel.startsWith("HTC,HTC U11") ||
				deviceModel.startsWith("HTC,HTC U11") ||
				deviceModel.startsWith("HTC,HTC U11")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(702, 530, 0.4f);

		if((deviceModel.startsWith("HTC,HTC U11") ||
				deviceModel.startsWith("HTC,HTC U11") ||
				deviceModel.startsWith("HTC,HTC U11")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(491, 536, 0.4f);

		// The SNE group matches LX1, LX2 and LX3 model prefixes, and ANE below follows the same
		// three-suffix scheme.
		if((deviceModel.startsWith("HUAWEI,SNE-LX1") ||
				deviceModel.startsWith("HUAWEI,SNE-LX2") ||
				deviceModel.startsWith("HUAWEI,SNE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(1013, 695, 0.0f);

		if((deviceModel.startsWith("HUAWEI,SNE-LX1") ||
				deviceModel.startsWith("HUAWEI,SNE-LX2") ||
				deviceModel.startsWith("HUAWEI,SNE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(1003, 689, 0.3f);

		if((deviceModel.startsWith("HUAWEI,ANE-LX1") ||
				deviceModel.startsWith("HUAWEI,ANE-LX2") ||
				deviceModel.startsWith("HUAWEI,ANE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(598, 565, 0.3f);

		if((deviceModel.startsWith("HUAWEI,ANE-LX1") ||
				deviceModel.startsWith("HUAWEI,ANE-LX2") ||
				deviceModel.startsWith("HUAWEI,ANE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(757, 642, 0.1f);

		// "samsung,SM-G97" and "samsung,SM-N97" already differ at the family letter, so neither
		// test can capture the other's devices, unlike the Nexus 5 pair at the top.
		if(deviceModel.startsWith("samsung,SM-G97") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(815, 787, 0.5f);

		if(deviceModel.startsWith("samsung,SM-G97") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(1297, 598, -0.2f);

		if(deviceModel.startsWith("samsung,SM-N97") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(815, 787, 0.7f);

		if(deviceModel.startsWith("samsung,SM-N97") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(1298, 600, -0.3f);

		// The BLA group mixes an L29, an A09 and an AL00 prefix. A model starting with any of them
		// reaches these last two tests only if no earlier prefix matched.
		if((deviceModel.startsWith("HUAWEI,BLA-L29") ||
				deviceModel.startsWith("HUAWEI,BLA-A09") ||
				deviceModel.startsWith("HUAWEI,BLA-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT)
			return new Profile(529, 378, -0.4f);

		if((deviceModel.startsWith("HUAWEI,BLA-L29") ||
				deviceModel.startsWith("HUAWEI,BLA-A09") ||
				deviceModel.startsWith("HUAWEI,BLA-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK)
			return new Profile(834, 403, 0.8f);

		// Reached when no test passed: an unlisted manufacturer or model, or a source other than
		// CAMERA_FRONT and CAMERA_BACK. A null source also ends here without an exception, because
		// == compares references and never dereferences source.
		return null;
	}


}
