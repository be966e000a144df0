package norvetix.propagation.supportManagers;

/**
 * This class is used by propagation algorithms based on explicit support management.
 */
public class SupportManagerMaxRPC extends SupportManagerOptimal {
}
