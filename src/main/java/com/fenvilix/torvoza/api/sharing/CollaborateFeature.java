/*
 * Feature interface for entities linked to an album, exposing that album and a way to share it
 * with sharees and a message. Util.equals matches only this interface's class, getFeature returns
 * null for a null entity, and validateSupport turns a missing feature into a RuntimeException.
 * Decorator forwards both calls to the wrapped feature, so a subclass overrides only what it
 * changes.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;
import java.util.List;

public interface CollaborateFeature extends Feature {
    public Album getAlbum();   
    public Album share(List<Sharee> sharees, String message) throws IOException, TorvozaException;

    public static class Util{
        private Util(){

        }
    
        public static boolean equals(Class<? extends Feature> type){
            return type.equals(CollaborateFeature.class);
        }
        
        public static CollaborateFeature getFeature(Entity entity){
        	// The entity's answer is cast directly, so a wrong feature type throws
        	// ClassCastException here.
        	return entity == null?null:(CollaborateFeature)entity.getFeature(CollaborateFeature.class);
        }
        
        public static CollaborateFeature validateSupport(Entity entity){
        	CollaborateFeature fileProvider = getFeature(entity);
        	if (fileProvider == null){
        		throw new RuntimeException("Trying to use entity that does not support " + CollaborateFeature.class.getName());
        	}
        	return fileProvider;
        }
        
        public static class Decorator<F extends CollaborateFeature> extends info.fastpace.utils.Decorator<F> implements CollaborateFeature{
        	public Decorator(F source) {
        		super(source);
        	}
        	@Override
        	public Album getAlbum() {
        		return getInner().getAlbum();
        	}
            @Override
            public Album share(List<Sharee> sharees, String message) throws IOException, TorvozaException {
                return getInner().share(sharees, message);
            }        	
        }
    }    
}
