package inject;

/** Marks a generated factory of the dependency graph; the class offers a static create(...). */
public interface GeneratedFactory {
}
