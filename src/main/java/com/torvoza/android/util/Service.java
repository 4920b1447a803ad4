/*
 * Base Android service with in-process binding helpers: runAsync starts a service, binds to it,
 * hands the instance to an Observer and then unbinds. stopSelf and getAsyncControl build on
 * runAsync; getAsyncControl turns calls on a void-only interface into deferred calls on the
 * service.
 */
package com.torvoza.android.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import info.fastpace.utils.Observer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Service extends android.app.Service {

	private final IBinder binder = new LocalBinder();


	/**
	 * Matches by fully qualified class name against every service the ActivityManager reports as
	 * running.
	 */
	protected static boolean running(Class<? extends android.app.Service> clazz) {
		boolean running = false;

		final ActivityManager acitvityManager =
				(ActivityManager)Application.get().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service :
				acitvityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (clazz.getName().equals(service.service.getClassName())) {
				running = true;
				break;
			}
		}

		return running;
	}


	/**
	 * Binds only when the service is already running, so asking to stop an idle service does not
	 * start it first.
	 */
	protected static <S extends Service> void stopSelf(final Class<S> clazz) {
		if (running(clazz)) {
			runAsync(clazz, new Observer<S>() {
				@Override
				public void update(S service) {
					Log.d("Destroying " + service.getClass().getName() + "...");
					service.stopSelf();
				}
			});
		}
	}


	protected static <S extends Service> void runAsync(final Class<S> serviceClass, final Observer<S> observer) {
		final Context appContext = Application.get();
		final Intent intent = new Intent(appContext, serviceClass);
		// The service is started before binding because bindService gets flags 0, without
		// BIND_AUTO_CREATE, so the bind alone would not create it.
		appContext.startService(intent);

		final ServiceConnection connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast works only for the LocalBinder returned by onBind, which means the
				// service must run in this process.
				final S service = (S) ((LocalBinder) binder).getService();
				try {
					observer.update(service);
				} finally {
					// Unbinds in finally so the connection is released even when the observer
					// throws.
					appContext.unbindService(this);
				}
			}
		};

		appContext.bindService(intent, connection, 0);
	}


	@SuppressWarnings("unchecked")
	protected static <C, S extends Service> C getAsyncControl(Class<C> controlInterface, 
			final Class<S> serviceClass) {    	

		// These checks run only when assertions are enabled.
		assert(controlInterface.isInterface()) : controlInterface.getName() + " MUST be an interface";
		assert(controlInterface.isAssignableFrom(serviceClass)) : serviceClass.getName() + " MUST implement " + controlInterface.getName();
		assert(allMethodsReturnVoid(controlInterface))
				: "Found methods that do not return void in service async control interface: " + controlInterface.getName();

		final Context context = Application.get();
		final C proxy = (C) Proxy.newProxyInstance(context.getClassLoader(),
				new Class[]{controlInterface}, new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, final Method method, final Object[] args)
							throws Throwable {

						Service.runAsync(serviceClass, new Observer<S>() {
							@Override
							public void update(S control) {
								try {
									method.invoke(control, args);
								} catch (Exception e) {
									Log.e("Error invoking service method: " + method.getName(), e);
								}
							}
						});

						// Returns null at once while the real call happens later on the service,
						// which is why the interface methods must return void.
						return null;
					}
				});
		return proxy;
	}


	/**
	 * Fails on the first public method, inherited ones included, whose return type is not void.
	 */
	private static boolean allMethodsReturnVoid(Class<?> controlInterface) {
		boolean result = false;
		for (Method method : controlInterface.getMethods()) {
			if (!method.getReturnType().equals(Void.TYPE)) return result;
		}
		result = true;
		return result;
	}

	private class LocalBinder extends Binder {

		Service getService() {
			return Service.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
