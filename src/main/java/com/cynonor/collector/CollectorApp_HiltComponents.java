/*
 * Defines the app's dependency-injection component tree as nested Dagger components and
 * subcomponents. SingletonC is the root. It attaches ActivityRetainedC and ServiceC.
 * ActivityRetainedC attaches ActivityC and ViewModelC, ActivityC attaches FragmentC and ViewC, and
 * FragmentC attaches ViewWithFragmentC. Each small builder module declares a child subcomponent of
 * the component that installs it. It also binds that child's Builder to Hilt's generic builder
 * type, so Hilt's component managers can create children without naming these classes. A scope
 * annotation keeps one instance of each binding with that scope per component instance.
 */
package com.cynonor.collector;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.cynonor.collector.di.AppModule;
import com.cynonor.collector.di.WorkerModule;
import com.cynonor.collector.service.RouteLoggerService_GeneratedInjector;
import com.cynonor.collector.service.SyncWorker_HiltModule;
import com.cynonor.collector.ui.viewmodel.CollectionViewModel_HiltModules;
import com.cynonor.collector.ui.viewmodel.LocationDetailViewModel_HiltModules;
import com.cynonor.collector.ui.viewmodel.MediaPreviewViewModel_HiltModules;
import com.cynonor.collector.ui.viewmodel.RouteLogViewModel_HiltModules;
import com.cynonor.collector.ui.viewmodel.SettingsViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class CollectorApp_HiltComponents {
    /**
     * The private constructor means the class cannot be created from outside; it serves only to
     * hold the nested modules and components.
     */
    private CollectorApp_HiltComponents() { }

    /**
     * Only FragmentC installs this module, so ViewWithFragmentC is a child of a fragment component
     * and can use its fragment-level bindings.
     */
    @dagger.Module(subcomponents = CollectorApp_HiltComponents.ViewWithFragmentC.class)
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(CollectorApp_HiltComponents.ViewWithFragmentC.Builder builder);
    }

    @dagger.Module(subcomponents = CollectorApp_HiltComponents.FragmentC.class)
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(CollectorApp_HiltComponents.FragmentC.Builder builder);
    }

    /**
     * ActivityC installs this module, so views outside fragments get a ViewC under the activity.
     * Views inside fragments use ViewWithFragmentC under FragmentC.
     */
    @dagger.Module(subcomponents = CollectorApp_HiltComponents.ViewC.class)
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(CollectorApp_HiltComponents.ViewC.Builder builder);
    }

    /**
     * ActivityRetainedC installs this module, not ActivityC, so ViewModelC is a sibling of
     * ActivityC and cannot reach activity-scoped bindings.
     */
    @dagger.Module(subcomponents = CollectorApp_HiltComponents.ViewModelC.class)
    interface ViewModelCBuilderModule {
        @Binds
        ViewModelComponentBuilder bind(CollectorApp_HiltComponents.ViewModelC.Builder builder);
    }

    /**
     * ActivityRetainedC installs this module and exposes the builder through
     * ActivityComponentManager.ActivityComponentBuilderEntryPoint.
     */
    @dagger.Module(subcomponents = CollectorApp_HiltComponents.ActivityC.class)
    interface ActivityCBuilderModule {
        @Binds
        ActivityComponentBuilder bind(CollectorApp_HiltComponents.ActivityC.Builder builder);
    }

    /**
     * SingletonC installs this module and exposes the builder through the retained-component
     * builder entry point it implements.
     */
    @dagger.Module(subcomponents = CollectorApp_HiltComponents.ActivityRetainedC.class)
    interface ActivityRetainedCBuilderModule {
        @Binds
        ActivityRetainedComponentBuilder bind(CollectorApp_HiltComponents.ActivityRetainedC.Builder builder);
    }

    /**
     * ServiceC sits directly under SingletonC and skips the retained level that activities go
     * through.
     */
    @dagger.Module(subcomponents = CollectorApp_HiltComponents.ServiceC.class)
    interface ServiceCBuilderModule {
        @Binds
        ServiceComponentBuilder bind(CollectorApp_HiltComponents.ServiceC.Builder builder);
    }

    /**
     * Same scope as ViewC, but as a child of FragmentC it can also use fragment-level bindings.
     */
    @Subcomponent
    @ViewScoped
    public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    /**
     * Injects MainActivity, supplies the default ViewModel factories for activities, and hands out
     * FragmentC and ViewC builders through the two component-manager entry points.
     */
    @Subcomponent(
        modules = {
            FragmentCBuilderModule.class,
            ViewCBuilderModule.class,
            HiltWrapper_ActivityModule.class,
            HiltWrapper_DefaultViewModelFactories_ActivityModule.class
        }
    )
    @ActivityScoped
    public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * This component holds each view model's BindsModule. The matching KeyModules are installed in
     * ActivityRetainedC, so adding a view model means adding its modules to both lists.
     */
    @Subcomponent(
        modules = {
            CollectionViewModel_HiltModules.BindsModule.class,
            HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
            LocationDetailViewModel_HiltModules.BindsModule.class,
            MediaPreviewViewModel_HiltModules.BindsModule.class,
            RouteLogViewModel_HiltModules.BindsModule.class,
            SettingsViewModel_HiltModules.BindsModule.class
        }
    )
    @ViewModelScoped
    public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    /**
     * Injects RouteLoggerService and installs no modules of its own, so its module bindings come
     * from SingletonC.
     */
    @Subcomponent
    @ServiceScoped
    public abstract static class ServiceC implements RouteLoggerService_GeneratedInjector, ServiceComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    /**
     * Supplies default ViewModel factories for fragments and builds ViewWithFragmentC for views
     * created inside a fragment.
     */
    @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
    @FragmentScoped
    public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    @Subcomponent
    @ViewScoped
    public abstract static class ViewC implements ViewComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    /**
     * Shared parent of ActivityC and ViewModelC. It carries the retained-lifecycle and
     * SavedStateHandle modules plus the KeyModule of each of the five view models.
     */
    @Subcomponent(
        modules = {
            CollectionViewModel_HiltModules.KeyModule.class,
            ActivityCBuilderModule.class,
            ViewModelCBuilderModule.class,
            HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
            HiltWrapper_SavedStateHandleModule.class,
            LocationDetailViewModel_HiltModules.KeyModule.class,
            MediaPreviewViewModel_HiltModules.KeyModule.class,
            RouteLogViewModel_HiltModules.KeyModule.class,
            SettingsViewModel_HiltModules.KeyModule.class
        }
    )
    @ActivityRetainedScoped
    public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    @Component(
        modules = {
            AppModule.class,
            ApplicationContextModule.class,
            ActivityRetainedCBuilderModule.class,
            ServiceCBuilderModule.class,
            HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
            HiltWrapper_WorkerFactoryModule.class,
            SyncWorker_HiltModule.class,
            WorkerModule.class
        }
    )
    @Singleton
    public abstract static class SingletonC implements CollectorApp_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
    }
}
