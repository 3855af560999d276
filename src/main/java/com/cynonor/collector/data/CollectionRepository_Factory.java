/*
 * Builds CollectionRepository objects from six dependencies: four local DAOs, a Firestore data
 * source and a preferences DataStore. The constructor stores one Provider per dependency. get()
 * resolves every provider and passes the results to newInstance, which calls the repository
 * constructor. The class keeps no instance, so each get() call returns a new repository with
 * freshly requested dependencies.
 */
package com.cynonor.collector.data;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.cynonor.collector.data.local.CollectionRecordDao;
import com.cynonor.collector.data.local.CustomFieldDefDao;
import com.cynonor.collector.data.local.CustomFieldValueDao;
import com.cynonor.collector.data.local.SpecimenPhotoDao;
import com.cynonor.collector.data.remote.FirestoreDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CollectionRepository_Factory implements Factory<CollectionRepository> {
  private final Provider<CollectionRecordDao> daoProvider;

  private final Provider<SpecimenPhotoDao> photoDaoProvider;

  private final Provider<CustomFieldDefDao> customFieldDefDaoProvider;

  private final Provider<CustomFieldValueDao> customFieldValueDaoProvider;

  private final Provider<FirestoreDataSource> firestoreProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is created until get().
   */
  public CollectionRepository_Factory(Provider<CollectionRecordDao> daoProvider,
      Provider<SpecimenPhotoDao> photoDaoProvider,
      Provider<CustomFieldDefDao> customFieldDefDaoProvider,
      Provider<CustomFieldValueDao> customFieldValueDaoProvider,
      Provider<FirestoreDataSource> firestoreProvider,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.daoProvider = daoProvider;
    this.photoDaoProvider = photoDaoProvider;
    this.customFieldDefDaoProvider = customFieldDefDaoProvider;
    this.customFieldValueDaoProvider = customFieldValueDaoProvider;
    this.firestoreProvider = firestoreProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public CollectionRepository get() {
    // Java evaluates arguments left to right, so the providers are resolved in parameter order. If
    // one throws, the later ones are not called and no repository is built.
    return newInstance(daoProvider.get(), photoDaoProvider.get(), customFieldDefDaoProvider.get(), customFieldValueDaoProvider.get(), firestoreProvider.get(), dataStoreProvider.get());
  }

  public static CollectionRepository_Factory create(Provider<CollectionRecordDao> daoProvider,
      Provider<SpecimenPhotoDao> photoDaoProvider,
      Provider<CustomFieldDefDao> customFieldDefDaoProvider,
      Provider<CustomFieldValueDao> customFieldValueDaoProvider,
      Provider<FirestoreDataSource> firestoreProvider,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new CollectionRepository_Factory(daoProvider, photoDaoProvider, customFieldDefDaoProvider, customFieldValueDaoProvider, firestoreProvider, dataStoreProvider);
  }

  /**
   * Takes already-resolved dependencies, so code that holds them can build a repository without
   * any providers.
   */
  public static CollectionRepository newInstance(CollectionRecordDao dao,
      SpecimenPhotoDao photoDao, CustomFieldDefDao customFieldDefDao,
      CustomFieldValueDao customFieldValueDao, FirestoreDataSource firestore,
      DataStore<Preferences> dataStore) {
    return new CollectionRepository(dao, photoDao, customFieldDefDao, customFieldValueDao, firestore, dataStore);
  }
}
