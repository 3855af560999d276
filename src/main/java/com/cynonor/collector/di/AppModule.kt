package com.cynonor.collector.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import com.cynonor.collector.data.local.AppDatabase
import com.cynonor.collector.data.local.CollectionRecordDao
import com.cynonor.collector.data.local.CustomFieldDefDao
import com.cynonor.collector.data.local.CustomFieldValueDao
import com.cynonor.collector.data.local.GeocodeCacheDao
import com.cynonor.collector.data.local.RouteLogDao
import com.cynonor.collector.data.local.RoutePointDao
import com.cynonor.collector.data.local.SpecimenPhotoDao
import com.cynonor.collector.service.NominatimApi
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Application-wide bindings. Kotlin object, so the hand-written AppModule_*Factory classes call
 * AppModule.INSTANCE.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /** Nominatim by default; the system property points a run at a server on this machine. */
    const val NOMINATIM_URL_PROPERTY = "collector.nominatim.url"

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "collection_db")
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5
            )
            .build()

    @Provides fun provideRecordDao(db: AppDatabase): CollectionRecordDao = db.collectionRecordDao()
    @Provides fun provideGeocodeDao(db: AppDatabase): GeocodeCacheDao = db.geocodeCacheDao()
    @Provides fun provideSpecimenPhotoDao(db: AppDatabase): SpecimenPhotoDao = db.specimenPhotoDao()
    @Provides fun provideCustomFieldDefDao(db: AppDatabase): CustomFieldDefDao = db.customFieldDefDao()
    @Provides fun provideCustomFieldValueDao(db: AppDatabase): CustomFieldValueDao = db.customFieldValueDao()
    @Provides fun provideRouteLogDao(db: AppDatabase): RouteLogDao = db.routeLogDao()
    @Provides fun provideRoutePointDao(db: AppDatabase): RoutePointDao = db.routePointDao()

    @Provides
    @Singleton
    fun provideDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("settings") }

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideMoshi(): Moshi = Moshi.Builder().build()

    @Provides
    @Singleton
    fun provideNominatimApi(client: OkHttpClient, moshi: Moshi): NominatimApi = Retrofit.Builder()
        .baseUrl(System.getProperty(NOMINATIM_URL_PROPERTY, "https://nominatim.openstreetmap.org/"))
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(NominatimApi::class.java)

    @Provides
    @Singleton
    fun provideFirestore(): FirebaseFirestore = FirebaseFirestore.getInstance()

    @Provides
    @Singleton
    fun provideFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()
}
