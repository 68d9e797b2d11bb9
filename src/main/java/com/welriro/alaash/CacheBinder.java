package com.welriro.alaash;

import android.os.Binder;

/**
 * The binder a bound service returns from onBind: it hands the service itself to its clients,
 * which run in the same process.
 */
class CacheBinder<T> extends Binder
{
  private final T service;

  CacheBinder(T service)
  {
    this.service = service;
  }

  T getService()
  {
    return service;
  }
}
