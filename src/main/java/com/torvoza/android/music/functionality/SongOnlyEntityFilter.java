package com.torvoza.android.music.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.MimeType;
import info.fastpace.utils.iterator.FilterIterator;

import java.io.IOException;
import java.util.Iterator;

/**
 * This class filters out non-audio files out of a given Entity.
 * The filter is supported when the inner Entity is a FileAggregator.
 * 
 */
public class SongOnlyEntityFilter extends EntityDecorator<Entity> {
	private static final long serialVersionUID = 6295987885242019918L;

	public SongOnlyEntityFilter(Entity inner) {
		super(inner);
		// Fails early when the inner entity lacks file aggregation, so getFeature can rely on it.
		FileAggregator.Util.validateSupport(inner);
	}

	/**
	 * Filters out non-audio files out of the inner Entity. The inner Entity
	 * must support the Aggregator feature.
	 */
	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		if (FileAggregator.Util.equals(featureClass)) {
			FileAggregator<AbstractFile> fileAggregator = FileAggregator.Util.getFeature(getInner());
			assert fileAggregator != null; // should always be supported since we
											// validated in the constructor.
			return new FileAggregator.Util.Decorator<AbstractFile, FileAggregator<AbstractFile>>(fileAggregator) {
				@Override
				public Iterator<AbstractFile> createFileIterator() {					
					Iterator<? extends AbstractFile> files = getInner().createFileIterator();
					return new FilterIterator<AbstractFile>(files) {
						@Override
						protected boolean isAccepted(AbstractFile element) {
							// Keeps only entries that are not directories and whose MIME type is
							// audio.
							return !element.isDirectory(true) && new MimeType(element.getMimetype()).isAudio();
						}
					};
				}
			};
		} else {
			return super.getFeature(featureClass);
		}
	}

	@Override
	public Id getEntityId() {
		// Wrapping the inner id lets buildEntity rebuild the filtered entity rather than the bare
		// inner one.
		return new Id(getInner().getEntityId());
	}

	private static class Id extends EntityDecorator.Id {
		private static final long serialVersionUID = 3748251675122479679L;

		public Id(com.fenvilix.torvoza.api.entity.Entity.Id inner) {
			super(inner);
		}

		@Override
		public Entity buildEntity() throws IOException, TorvozaException {
			// The rebuilt inner entity is wrapped again, and the constructor checks its
			// aggregation support once more.
			return new SongOnlyEntityFilter(super.buildEntity());
		}
	}
}
