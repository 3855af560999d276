/*
 * Builds FirestoreDataSource objects for Dagger from a FirebaseFirestore provider and a
 * FirebaseAuth provider. Each get() pulls one value from each provider and passes both to
 * newInstance, which constructs a fresh FirestoreDataSource. The factory keeps only the two
 * providers, so any reuse of the database or auth objects depends on how those providers are
 * scoped.
 */
package com.cynonor.collector.data.remote;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirestoreDataSource_Factory implements Factory<FirestoreDataSource> {
  private final Provider<FirebaseFirestore> dbProvider;

  private final Provider<FirebaseAuth> authProvider;

  public FirestoreDataSource_Factory(Provider<FirebaseFirestore> dbProvider,
      Provider<FirebaseAuth> authProvider) {
    this.dbProvider = dbProvider;
    this.authProvider = authProvider;
  }

  @Override
  public FirestoreDataSource get() {
    return newInstance(dbProvider.get(), authProvider.get());
  }

  public static FirestoreDataSource_Factory create(Provider<FirebaseFirestore> dbProvider,
      Provider<FirebaseAuth> authProvider) {
    return new FirestoreDataSource_Factory(dbProvider, authProvider);
  }

  /**
   * Takes already-resolved dependencies, so a caller holding the objects can build the data source
   * without going through providers.
   */
  public static FirestoreDataSource newInstance(FirebaseFirestore db, FirebaseAuth auth) {
    return new FirestoreDataSource(db, auth);
  }
}
