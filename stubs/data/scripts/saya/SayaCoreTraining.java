// Stand-in for an optional third-party mod's data.scripts.saya.SayaCoreTraining: only the members the mod uses.
package data.scripts.saya;

public class SayaCoreTraining {
}
