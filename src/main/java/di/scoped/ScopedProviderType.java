package di.scoped;

public interface ScopedProviderType extends j3.a_2 {
}
