/** Stand-in for AndroidX WorkManager internals (Configuration); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package config;

public class WorkConfig {
}
