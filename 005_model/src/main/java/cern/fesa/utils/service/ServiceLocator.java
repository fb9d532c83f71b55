package cern.fesa.utils.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.OrderComparator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * This class hands out the services of the application: the beans of a Spring bean factory read
 * from an XML application context.
 * <p>
 * The context is read on the first lookup, from the file named by the system property
 * <code>APPLICATION_CONTEXT</code> (a path relative to the working directory, or else a class path
 * resource of that name), or else from the class path resource <code>applicationContext.xml</code>.
 * The bean factory post-processors it declares are applied, so that a
 * {@link PropertyPlaceholderConfigurer} resolves the <code>${...}</code> settings; system
 * properties override its properties. Beans are created when they are first looked up, so services
 * may look up other services from their static initialisers.
 * 
 */
public final class ServiceLocator {

    /** System property naming the application context */
    private static final String APPLICATION_CONTEXT_PROPERTY = "APPLICATION_CONTEXT";

    /** Class path resource of the default application context */
    private static final String DEFAULT_CONTEXT = "applicationContext.xml";

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceLocator.class);

    /** The bean factory, once read */
    private static volatile DefaultListableBeanFactory factory;

    /** Whether the bean factory is being read (guarded by the class lock) */
    private static boolean loading;

    private ServiceLocator() {
    }

    /**
     * Returns the service of the given type, creating it on its first lookup.
     * 
     * @param <T> the service type
     * @param type the service type: the class or an interface of exactly one bean of the context
     * @return the service
     * @throws org.springframework.beans.BeansException if the context cannot be read, or if it
     *             defines no single bean of that type, or if the bean cannot be created
     */
    public static <T> T getService(final Class<T> type) {
        return getFactory().getBean(type);
    }

    /**
     * Returns the bean factory, reading it on the first call.
     * 
     * @return the bean factory
     */
    private static DefaultListableBeanFactory getFactory() {
        DefaultListableBeanFactory result = factory;
        if (result == null) {
            synchronized (ServiceLocator.class) {
                result = factory;
                if (result == null) {
                    if (loading) {
                        throw new IllegalStateException("A service was looked up while the application context "
                                + "was being read");
                    }
                    loading = true;
                    try {
                        result = load();
                        factory = result;
                    }
                    finally {
                        loading = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the application context and applies its bean factory post-processors.
     * 
     * @return the bean factory
     */
    private static DefaultListableBeanFactory load() {
        final ClassLoader classLoader = ServiceLocator.class.getClassLoader();
        final DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.setBeanClassLoader(classLoader);

        final Resource context = findContext(classLoader);
        if (context == null) {
            LOGGER.warn("No application context: class path resource {} not found", DEFAULT_CONTEXT);
            return beanFactory;
        }
        LOGGER.info("Reading application context {}", context.getDescription());
        final XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(beanFactory);
        reader.setResourceLoader(new DefaultResourceLoader(classLoader));
        reader.loadBeanDefinitions(context);

        postProcess(beanFactory);
        return beanFactory;
    }

    /**
     * Finds the application context to read.
     * 
     * @param classLoader the class loader of the class path resources
     * @return the application context, or <code>null</code> if no property names one and the default
     *         one is absent
     * @throws IllegalStateException if the context named by the property is not found
     */
    private static Resource findContext(final ClassLoader classLoader) {
        final String name = System.getProperty(APPLICATION_CONTEXT_PROPERTY);
        if (name == null) {
            final Resource resource = new ClassPathResource(DEFAULT_CONTEXT, classLoader);
            return resource.exists() ? resource : null;
        }
        final File file = new File(name);
        if (file.isFile()) {
            return new FileSystemResource(file);
        }
        final Resource resource = new ClassPathResource(name, classLoader);
        if (!resource.exists()) {
            throw new IllegalStateException("Application context " + name + " (system property "
                    + APPLICATION_CONTEXT_PROPERTY + ") is neither a file nor a class path resource");
        }
        return resource;
    }

    /**
     * Applies the bean factory post-processors declared in the context, in their order. Property
     * placeholder configurers are set so that system properties override their properties.
     * 
     * @param beanFactory the bean factory
     */
    @SuppressWarnings("deprecation")
    private static void postProcess(final DefaultListableBeanFactory beanFactory) {
        final List<BeanFactoryPostProcessor> postProcessors = new ArrayList<BeanFactoryPostProcessor>();
        for (String name : beanFactory.getBeanNamesForType(BeanFactoryPostProcessor.class, true, false)) {
            postProcessors.add(beanFactory.getBean(name, BeanFactoryPostProcessor.class));
        }
        OrderComparator.sort(postProcessors);
        for (BeanFactoryPostProcessor postProcessor : postProcessors) {
            if (postProcessor instanceof PropertyPlaceholderConfigurer) {
                ((PropertyPlaceholderConfigurer) postProcessor)
                        .setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
            }
            postProcessor.postProcessBeanFactory(beanFactory);
        }
    }
}
