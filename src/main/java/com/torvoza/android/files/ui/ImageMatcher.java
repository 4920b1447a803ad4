/*
 * Picks a drawable resource for a file icon. Directories get one fixed drawable; other files are
 * looked up by category in a static map filled once when the class loads. The filename overload
 * derives the category from the MIME type guessed from the name.
 */
package com.torvoza.android.files.ui;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.R;

import info.fastpace.utils.MimeType;

import java.util.HashMap;
import java.util.Map;

public class ImageMatcher {

	private static Map<AbstractFile.Category, Integer> imageMap = new HashMap<AbstractFile.Category, Integer>();
	static {
		imageMap.put(AbstractFile.Category.Archive, R.drawable.files);
		imageMap.put(AbstractFile.Category.Excel, R.drawable.entity_type_favorites);
		imageMap.put(AbstractFile.Category.Image, R.drawable.entity_type_movie);
		imageMap.put(AbstractFile.Category.Music, R.drawable.entity_type_pdf);
		imageMap.put(AbstractFile.Category.Pdf, R.drawable.entity_type_ppdevice_g);
		imageMap.put(AbstractFile.Category.PowerPoint, R.drawable.entity_type_team_folders);
		imageMap.put(AbstractFile.Category.Text, R.drawable.entity_type_word);
		imageMap.put(AbstractFile.Category.Unknown, R.drawable.entity_type_folder);
		imageMap.put(AbstractFile.Category.Video, R.drawable.entity_type_music);
		imageMap.put(AbstractFile.Category.Word, R.drawable.entity_type_zip);
		imageMap.put(AbstractFile.Category.Css, R.drawable.entity_type_excel);
		imageMap.put(AbstractFile.Category.Html, R.drawable.entity_type_image);
	}

	public static int getMatch(AbstractFile file) {
		// The directory check comes first, so a directory never reaches the category lookup.
		if(file.isDirectory(true)) {
			return R.drawable.entity_type_html;
		} else {
			return imageMap.get(file.getCategory());
		}
	}

	public static int getMatch(String filename) {
		// Goes from filename to MIME type to category, then does the same map lookup as the file
		// overload, so both give the same drawable for a given category.
		return imageMap.get(AbstractFile.Category.parse(MimeType.getMimeTypeFromFilename(filename).getMimetype()));
	}
}
