// Stand-in for the host platform's MainEntityType: the metadata of an entity.
package kd.bos.entity;

public class MainEntityType {
}
