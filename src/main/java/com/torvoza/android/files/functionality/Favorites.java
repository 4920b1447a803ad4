/*
 * Decorates the user's Favorites under a localized name. It has no entity id, and each GET call
 * builds a new decorator around whatever Favorites.get returns.
 */
package com.torvoza.android.files.functionality;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.torvoza.android.Application;

public class Favorites extends EntityDecorator<com.fenvilix.torvoza.api.user.Favorites> {

    private static final long serialVersionUID = 890514604436632832L;

    private Favorites() {
        super(com.fenvilix.torvoza.api.user.Favorites.get());
    }

    @Override
    public Entity.Id getEntityId() {
        return null;
    }

    @Override
    public String getName() {
        return Application.get().getString(R.string.favorites);
    }

    /**
     * The constructor is private, so this is the only way to obtain one; nothing is cached between
     * calls.
     */
    public static Favorites GET() {
        return new Favorites();
    }
}
