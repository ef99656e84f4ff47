// One car in a race
public class CarState
{
    int fall_x, fall_y;                 // top-left corner on the course
    int rangle;                         // heading 0~7 (north, clockwise), -1 before the start
    int frame;                          // sprite frame
    int speed_x, speed_y;               // player's speed
    int speed;                          // CPU car's speed
    int PassTime;                       // race time in frames (tenths of a second)
    int alphabet;                       // car sprite sheet 0~2
    int carX, carY;                     // position on the screen
    int ranking;                        // place at the finish
}
