/*
 * Wraps a Device as a list entity and supplies a binder that reopens the refreshed device after a
 * refresh. The entity's blocking Refresh resets connectivity and signals the observer once the
 * session state is handled. DeviceBinder.postRefresh then reloads the user's device list, leaves
 * the current screen and views the listed device equal to the one shown before.
 * DeviceBinderFactory lets the binder be created through a serializable factory.
 */
package com.torvoza.android.files.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileService;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.util.Log;

import info.fastpace.utils.Factory;
import info.fastpace.utils.Observer;

import java.io.Serializable;
import java.util.List;

public class DeviceEntity extends EntityDecorator<Device> {

    public static class DeviceBinderFactory implements Factory<DeviceBinder>, Serializable {

        private static final long serialVersionUID = 3440081217896502675L;

        @Override
        public DeviceBinder create() {
            return new DeviceBinder();
        }
    }

    /**
     * Binds a DeviceEntity whose list items are FileService entries.
     */
    public static class DeviceBinder extends ListBinderEntity<DeviceEntity, FileService> {

        @Override
        protected void postRefresh() {
            // Captured before the device list is reloaded, so the comparison below uses the device
            // that was on screen; matching relies on Device.equals, not on identity.
            final Device deviceWithRenewedServices = getEntity().getInner();
            try {
                final List<Device> devices = SessionProvider.getSession().getUser().listDevices();
                // Back is pressed before any view is opened, so the matching device replaces the
                // old screen instead of stacking on it. If no listed device matches, the user
                // simply ends up one screen back.
                getActivity().onBackPressed();
                for (final Device device : devices) {
                    if (deviceWithRenewedServices.equals(device)) {
                        ContentUtilNew.view(getActivity(), device);
                    }
                }
            } catch (final Exception e1) {
                // A failure in listing devices or opening the view is logged with an empty tag and
                // otherwise ignored.
                Log.e("", e1);
            }
        }
    }

    private static final long serialVersionUID = -8629407243962580496L;

    public DeviceEntity(Device inner) {
        super(inner);

    }

    @Override
    public Entity.Id getEntityId() {
        // Wrapping the inner device's id keeps this decorator's identity tied to the device it
        // decorates.
        return new EntityDecorator.Id(getInner().getEntityId());
    }

    @Override
    public Feature getFeature(final Class<? extends Feature> type) {
        if (Refresh.Util.equals(type)) {
            return new Refresh() {

                @Override
                public void refresh(final Observer<?> observer) {
                    // Follows the same sequence as the other refreshes in this package: after
                    // session handling the observer gets null, whatever exception is passed.
                    ConnectivityService.resetAsync(null);
                    ConnectivityService.handleSessionState(new Observer<Exception>() {

                        @Override
                        public void update(Exception data) {
                            observer.update(null);
                        }
                    });
                }

                @Override
                public boolean isRefreshBlocking() {
                    return true;
                }

                @Override
                public void cancel() {

                }
            };
        }
        return super.getFeature(type);
    }

}
